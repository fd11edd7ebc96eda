package net.sourceforge.bravazo.mobile.utils;

/**
 * Brings typed text into the form of the keys of the name indexes of a map.
 */
public class Normalizer {
	/** Accented letters, upper and lower case ... */
	private static final String ACCENTED =
		"\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf"
		+ "\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u00d9\u00da\u00db\u00dc\u00dd"
		+ "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef"
		+ "\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff"
		+ "\u0100\u0101\u0104\u0105\u0106\u0107\u010c\u010d\u010e\u010f\u0110\u0111\u0112\u0113"
		+ "\u0116\u0117\u0118\u0119\u011a\u011b\u0122\u0123\u012a\u012b\u012e\u012f\u0136\u0137"
		+ "\u0139\u013a\u013b\u013c\u013d\u013e\u0141\u0142\u0143\u0144\u0145\u0146\u0147\u0148"
		+ "\u014c\u014d\u0150\u0151\u0154\u0155\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161"
		+ "\u0162\u0163\u0164\u0165\u016a\u016b\u016e\u016f\u0170\u0171\u0172\u0173\u0178"
		+ "\u0179\u017a\u017b\u017c\u017d\u017e";

	/** ... and the upper case letter each one is folded to. */
	private static final String PLAIN =
		"AAAAAACEEEEIIII"
		+ "NOOOOOOUUUUY"
		+ "AAAAAACEEEEIIII"
		+ "NOOOOOOUUUUYY"
		+ "AAAACCCCDDDDEE"
		+ "EEEEEEGGIIIIKK"
		+ "LLLLLLLLNNNNNN"
		+ "OOOORRRRSSSSSS"
		+ "TTTTUUUUUUUUY"
		+ "ZZZZZZ";

	/**
	 * Returns the text trimmed, in upper case, with accented letters folded to plain ones.
	 */
	public static String normalize(String text) {
		char[] chars = text.trim().toUpperCase().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int pos = ACCENTED.indexOf(chars[i]);
			if (pos != -1)
				chars[i] = PLAIN.charAt(pos);
		}
		return new String(chars);
	}
}
