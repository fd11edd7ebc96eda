/*
 * Connection failure exception whose integer code, passed to the superclass, selects a user-facing
 * message from Texts when getText is called.
 */
package net.sourceforge.bravazo.mobile.socket;

import net.sourceforge.bravazo.mobile.GeneralException;
import net.sourceforge.bravazo.mobile.BravaZoException;
import net.sourceforge.bravazo.mobile.Texts;

public class ConnectionException extends BravaZoException {
	public static final int OK = 0;
	public static final int DATA_MISSING = 1;
	public static final int VS_ERROR = 2;
	public static final int WRITE_ERROR = 3;
	public static final int READ_ERROR = 4;

	public ConnectionException(int code) {
		super(code);
	}

	public String getText() throws GeneralException {
		switch (code) {
			case OK: return Texts.NO_ERROR;
			case DATA_MISSING: return Texts.CE_DATA_MISSING;
			case VS_ERROR: return Texts.CE_VS_ERROR;
			case WRITE_ERROR: return Texts.CE_WRITE_ERROR;
			case READ_ERROR: return Texts.CE_READ_ERROR;
			// Codes outside 0 to 4 have no text, so getText throws a GeneralException with code 2
			// rather than returning; for example, new ConnectionException(7).getText() throws.
			default:
				throw new GeneralException(2);
		}
	}
}
