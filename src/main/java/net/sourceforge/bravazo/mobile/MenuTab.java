/*
 * Holds one menu tab's name, colours, action key, image and vector of items.
 */
package net.sourceforge.bravazo.mobile;

import java.util.Vector;

import javax.microedition.lcdui.Image;

class MenuTab {
	//-----------------------------------------------
	//TAB CONTENTS
	
	String name;
	int outlineColor;
	int fillColor;
	int actionKey;
	Image img;
	Vector item;
}
