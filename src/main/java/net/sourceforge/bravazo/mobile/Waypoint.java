/*
 * Holds one waypoint's fields; write emits legend, coordinates, altitude, type and time, and the
 * stream constructor reads them back in that same order.
 */
package net.sourceforge.bravazo.mobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Waypoint {
	public int id;
	public String label;
	public String legend;
	public int coordX;
	public int coordY;
	public int altitude;
	public short waypointType;
	public long time;
	
	public Waypoint() {
		this.id = -1;
		this.label = "no_label";
		this.legend = "no_legend";
	}
	
	/**
	 * The stream carries no id or label, so here they keep the Java defaults 0 and null, not the
	 * -1 and placeholders set by the no-argument constructor.
	 */
	public Waypoint(DataInputStream in) throws IOException {
		this.legend = in.readUTF();
		this.coordX = in.readInt();
		this.coordY = in.readInt();
		this.altitude = in.readInt();
		this.waypointType = in.readShort();
		this.time = in.readLong();
	}
	
	public void write(DataOutputStream out)
		throws IOException
	{
		out.writeUTF(this.legend);
		out.writeInt(this.coordX);
		out.writeInt(this.coordY);
		out.writeInt(this.altitude);
		out.writeShort(this.waypointType);
		out.writeLong(this.time);
	}
}
