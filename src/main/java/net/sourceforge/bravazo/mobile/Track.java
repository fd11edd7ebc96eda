/*
 * Holds one track as parallel vectors of integer coordinates, plus altitudes and timestamps unless
 * the track is limited, and moves it to and from a binary stream. The stream holds the legend,
 * then the point count (negated for a limited track), then the length. A full track then adds a
 * base time. Each point follows as X and Y, and a full track adds the altitude and an int time
 * delta from the previous point. getLength computes the length once and caches it, and write
 * relies on that value.
 */
package net.sourceforge.bravazo.mobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.sourceforge.bravazo.mobile.utils.Geographic;

/** A class for storing information about a track.
*/
public class Track{
    public boolean limited;
    public String label;
	public String legend;
	public int id;
	/**
	 * -1 means the length has not been computed yet; getLength replaces it with the real value.
	 */
	public int length;
	/**
	 * coordsX, coordsY, altitudes and times are parallel, so index i in each belongs to point i;
	 * altitudes and times stay null for a limited track.
	 */
	public Vector coordsX;
	public Vector coordsY;
	public Vector altitudes;
	public Vector times;
	
	public Track(){
        this(false);
	}

    public Track(boolean limited) {
        this.label = "no_label";
		this.legend = "no_legend";
		this.id = -1;
		this.length = -1;
        this.limited = limited;
		coordsX = new Vector();
		coordsY = new Vector();
        if (!this.limited) {
		    altitudes = new Vector();
		    times = new Vector();
        }
	}

	/**
	 * label and id are not read here, so label stays null and id stays 0. time accumulates the
	 * deltas: base 1000 with deltas 0, 500 and 800 gives times 1000, 1500 and 2300.
	 */
	public Track(DataInputStream in) throws java.io.IOException {
        long time = 0;
		this.legend = in.readUTF();
		int points = in.readInt();
		this.length = in.readInt();
        if (points < 0) {
            this.limited = true;
            points = -points;
        }
        if (!this.limited) {
            time = in.readLong();
        }
		coordsX = new Vector(points);
		coordsY = new Vector(points);
        if (!this.limited) {
		    altitudes = new Vector(points);
		    times = new Vector(points);
        }
		for (int i = 0; i < points; i++) {
			coordsX.addElement(new Integer(in.readInt()));
			coordsY.addElement(new Integer(in.readInt()));
            if (!this.limited) {
		        altitudes.addElement(new Integer(in.readInt()));
		        times.addElement(new Long(time += in.readInt()));
            }
		}
	}
	
	/**
	 * Sums the distance of each segment between consecutive points after dividing the stored
	 * integers by Geographic's scale factors, so a track with fewer than two points gets 0. The
	 * sum is truncated to int and cached, so later coordinate changes are not reflected.
	 */
	public int getLength() {
		if (length != -1) {
			return length;
		}
		else {
			double lon1, lon2, lat1, lat2;
            double alt1, alt2;
			double length = 0;
			for (int i = 1; i < coordsX.size(); i++) {
				lon1 = ((Integer)coordsX.elementAt(i - 1)).intValue() / Geographic.MULTI_LONGITUDE;
				lat1 = ((Integer)coordsY.elementAt(i - 1)).intValue() / Geographic.MULTI_LATITUDE;
				lon2 = ((Integer)coordsX.elementAt(i)).intValue() / Geographic.MULTI_LONGITUDE;
				lat2 = ((Integer)coordsY.elementAt(i)).intValue() / Geographic.MULTI_LATITUDE;
                if (!this.limited) {
                    alt1 = ((Integer)altitudes.elementAt(i - 1)).intValue() / Geographic.MULTI_ALTITUDE;
                    alt2 = ((Integer)altitudes.elementAt(i)).intValue() / Geographic.MULTI_ALTITUDE;
                    length += Geographic.distance(lon1, lat1, alt1, lon2, lat2, alt2) * Geographic.MULTI_DISTANCE;
                }
                else {
                    length += Geographic.distance(lon1, lat1, lon2, lat2);
                }
			}
			this.length = (int)length;
		}
		return this.length;
	}

    /**
     * A full track needs at least one point because times.elementAt(0) is read. Each point's time
     * is written as a delta from the previous point, starting from the first time as base. That
     * makes the first delta 0 and mirrors the running sum in the stream constructor.
     */
    public void write(DataOutputStream out) throws java.io.IOException {
        long baseTime = 0l;
		out.writeUTF(legend);
		out.writeInt(limited ? - coordsX.size() : coordsX.size());
        if (length == -1) {
            getLength();
        }
		out.writeInt(length);
        if (!limited) {
		    out.writeLong(baseTime = ((Long)times.elementAt(0)).longValue());
        }
		for (int i = 0; i < coordsX.size(); i++) {
			out.writeInt(((Integer)coordsX.elementAt(i)).intValue());
			out.writeInt(((Integer)coordsY.elementAt(i)).intValue());
            if (!limited) {
			    out.writeInt(((Integer)altitudes.elementAt(i)).intValue());
			    out.writeInt((int)(((Long)times.elementAt(i)).longValue() - baseTime));
			    baseTime = ((Long)times.elementAt(i)).longValue();
            }
		}
    }
	
}
