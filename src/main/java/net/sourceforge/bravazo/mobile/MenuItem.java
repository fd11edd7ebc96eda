package net.sourceforge.bravazo.mobile;

import javax.microedition.lcdui.Image;

/**
 * A plain holder for one item of a menu tab; its fields are read directly.
 */
class MenuItem {
	String name;
	Image img;
	/**
	 * Key that opens the item after pound; -1 hides the number.
	 */
	int actionKey;
	/**
	 * Second line; a non-null value makes the item two lines high.
	 */
	String value;

	MenuItem(String name, Image img, int actionKey, String value) {
		this.name = name;
		this.img = img;
		this.actionKey = actionKey;
		this.value = value;
	}
}
