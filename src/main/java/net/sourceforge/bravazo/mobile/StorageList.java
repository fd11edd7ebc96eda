package net.sourceforge.bravazo.mobile;

/**
 * Pamocna trida pro predavani informaci o objektech ve fisske
 * (jmena a id).
 */
public class StorageList {
	public String[] names;
	public int[] ids;

	/**
	 * A negative capacity leaves both arrays null; otherwise both get the same length.
	 */
	public StorageList(int capacity) {
		if(capacity >= 0) {
			names = new String[capacity];
			ids = new int[capacity];
		}
	}
}
