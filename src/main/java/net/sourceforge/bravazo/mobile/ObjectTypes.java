package net.sourceforge.bravazo.mobile;

import javax.microedition.lcdui.Image;

/**
 * Types of points of interest: the index of each type (into the shown-points flags and the lines
 * of the object names file), its group and its icon.
 * <p>
 * Groups, as offered by the finder: 0 city, 1 meal, 2 accommodation, 3 services, 4 transport,
 * 5 sightseeing, 6 street names, 7 other objects. Name index i of a map holds group i.
 */
public class ObjectTypes {
	/**
	 * Known point types; the type at position i has index i + 1. Index 0 is every other type.
	 */
	private static final short[] TYPES = {
		0x100, // user waypoint
		0x01, 0x02, 0x03, // city, town, village
		0x10, 0x11, 0x12, // restaurant, fast food, cafe
		0x20, 0x21, 0x22, // hotel, hostel, camping
		0x30, 0x31, 0x32, 0x33, 0x34, // fuel, bank, post, hospital, shop
		0x40, 0x41, 0x42, 0x43, // railway station, bus stop, airport, parking
		0x50, 0x51, 0x52, 0x53, 0x54 // monument, church, museum, viewpoint, summit
	};

	/** Group of each index. */
	private static final byte[] GROUPS = {
		7, 7, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5
	};

	/** Icon color of each group; the waypoint has its own. */
	private static final int[] COLORS = {
		0xcc0000, 0xff8800, 0x8800cc, 0x008800, 0x0000cc, 0x996600, 0x666666, 0x999999
	};

	private static final int WAYPOINT_COLOR = 0x00aaaa;

	private static ObjectTypes instance;

	/** Icons made on first use, by index; large ones after the small ones. */
	private Image[] icons;

	private ObjectTypes() {
		icons = new Image[2 * GROUPS.length];
	}

	public static ObjectTypes getInstance() {
		if (instance == null)
			instance = new ObjectTypes();
		return instance;
	}

	/**
	 * Returns the index of a type: 0 for an unknown type, otherwise 1 and up, below the number of
	 * lines of the object names file.
	 */
	public int getIndex(short type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type)
				return i + 1;
		}
		return 0;
	}

	/**
	 * Tells whether the group of a type is flagged in groupMask (indexed by group).
	 */
	public boolean testGroups(short type, boolean[] groupMask) {
		int group = GROUPS[getIndex(type)];
		return group < groupMask.length && groupMask[group];
	}

	/**
	 * Returns the icon of a type: a round mark in the color of its group.
	 * 
	 * @param large
	 *            a 13 pixel icon instead of a 9 pixel one
	 */
	public Image getIco(short type, boolean large) {
		int index = getIndex(type);
		int slot = large ? GROUPS.length + index : index;
		if (icons[slot] == null) {
			int size = large ? 13 : 9;
			int color = (type == 0x100) ? WAYPOINT_COLOR : COLORS[GROUPS[index]];
			int[] rgb = new int[size * size];
			int r = size / 2;
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					int d = (x - r) * (x - r) + (y - r) * (y - r);
					// transparent outside the circle, a dark rim, the color inside
					if (d > r * r)
						rgb[y * size + x] = 0x00000000;
					else if (d > (r - 1) * (r - 1))
						rgb[y * size + x] = 0xff000000;
					else
						rgb[y * size + x] = 0xff000000 | color;
				}
			}
			icons[slot] = Image.createRGBImage(rgb, size, size, true);
		}
		return icons[slot];
	}
}
