package net.sourceforge.bravazo.mobile;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Header of one map: its name, levels, name indexes, bounds and page sizes. Read from the meta
 * file of a map in the JAR or from the meta record of a map in RMS.
 */
public class MapInformation {
	public String name;
	public int zoomLevels;
	/** Bit i is set when name index i is present. */
	public int indexesPresent;
	public boolean isInRMS;
	public int boundWest;
	public int boundEast;
	public int boundSouth;
	public int boundNorth;
	/** Page width of each level, in the units of the coordinates. */
	public int[] rectangleSizesX;
	/** Page height of each level. */
	public int[] rectangleSizesY;
	/** Size of the map data in bytes; 0 or less when unknown. */
	public int fileSize;

	/**
	 * Reads the header: UTF name, int levels, int indexes, the four bounds (west, east, south,
	 * north), a width and height for each level, and int file size.
	 * 
	 * @param in
	 *            stream positioned at the header
	 * @param isInRMS
	 *            whether the map is stored in RMS rather than in the JAR
	 */
	public MapInformation(DataInputStream in, boolean isInRMS) throws IOException {
		this.isInRMS = isInRMS;
		name = in.readUTF();
		zoomLevels = in.readInt();
		indexesPresent = in.readInt();
		boundWest = in.readInt();
		boundEast = in.readInt();
		boundSouth = in.readInt();
		boundNorth = in.readInt();
		rectangleSizesX = new int[zoomLevels];
		rectangleSizesY = new int[zoomLevels];
		for (int i = 0; i < zoomLevels; i++) {
			rectangleSizesX[i] = in.readInt();
			rectangleSizesY[i] = in.readInt();
		}
		fileSize = in.readInt();
	}
}
