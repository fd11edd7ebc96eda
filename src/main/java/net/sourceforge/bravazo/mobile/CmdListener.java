package net.sourceforge.bravazo.mobile;

/**
 * Receives the soft keys of a Message: 0 for the left one, 1 for the right one.
 */
public interface CmdListener {
	public void keyAction(byte keyCode);
}
