package net.sourceforge.bravazo.mobile.GPS;

import net.sourceforge.bravazo.mobile.utils.Cyclometric;
import net.sourceforge.bravazo.mobile.utils.Geographic;

/**
 * Class intended to encapsulate GPS-dependent location info. Units are:
 * 
 * <ul>
 * <li>latitude - decimal degrees * 100000
 * <li>longitude - decimal degrees * 100000
 * <li>altitude - meters * 100
 * <li>course - degrees * 100, for 0 north is top, east is right
 * <li>speed - meters per second * 100
 * <li>timestamp - milliseconds elapsed since january 1, 1970. equals to the java
 * timestamp
 * </ul>
 * 
 */
public class GPSLocation {
	/**
	 * Factors between stored float or double values and the public int getters; for example, 50.08
	 * degrees is returned as 5008000.
	 */
	public static final int MULTI_LATITUDE = 100000;
	public static final int MULTI_LONGITUDE = 100000;
	public static final int MULTI_ALTITUDE = 100;
	public static final int MULTI_COURSE = 100;
	public static final int MULTI_AZIMUTH = 100;
	public static final int MULTI_SPEED = 100;
	public static final int MULTI_DISTANCE = 100;
	public static final int MULTI_HORIZTL_AC = 100;
	public static final int MULTI_VERTICL_AC = 100;

	/**
	 * Latitude and longitude are stored as magnitudes, and the sign is kept in these multipliers.
	 */
	protected static final byte WEST = -1;
	protected static final byte SOUTH = -1;
	protected static final byte EAST = 1;
	protected static final byte NORTH = 1;

	protected double latitude;
	protected int lat_orientation = NORTH;

	protected double longitude;
	protected int lng_orientation = EAST;

	protected float altitude;
	protected float course;
	protected float speed;

	protected long timeStamp;

	protected int visibleSatellites;
	protected int usedSatellites;
	protected boolean isValid;

	/** Horizontal accuracy */
	protected float horAccuracy;

	/** Vertical accuracy */
	protected float vertAccuracy;

	/** Empty, not yet valid location */
	public GPSLocation() {
		// -1 marks satellite counts and accuracy that are not known yet.
		isValid = false;
		visibleSatellites = -1;
		usedSatellites = -1;
		horAccuracy = -1;
		vertAccuracy = -1;
		timeStamp = System.currentTimeMillis();
	}

	// /Special coordinates without speed and azimuth like kinematics or sensors
	public GPSLocation(int coordX, int coordY, int coordZ) {
		if (coordX < 0) {
			lng_orientation = WEST;
		}
		longitude = (double) Math.abs(coordX) / (double) MULTI_LONGITUDE;
		if (coordY < 0) {
			lat_orientation = SOUTH;
		}
		latitude = (double) Math.abs(coordY) / (double) MULTI_LATITUDE;
		altitude = (float) coordZ / (float) MULTI_ALTITUDE;
		timeStamp = System.currentTimeMillis();
		isValid = true;
		visibleSatellites = -1;
		usedSatellites = -1;
		horAccuracy = 0;
		vertAccuracy = 0;
	}

	public GPSLocation(int coordX, int coordY, int coordZ, int course, int speed) {
		if (coordX < 0) {
			lng_orientation = WEST;
		}
		longitude = (double) Math.abs(coordX) / (double) MULTI_LONGITUDE;
		if (coordY < 0) {
			lat_orientation = SOUTH;
		}
		latitude = (double) Math.abs(coordY) / (double) MULTI_LATITUDE;
		altitude = (float) coordZ / (float) MULTI_ALTITUDE;
		this.course = ((float) course / (float) MULTI_COURSE);
		this.speed = ((float) speed / (float) MULTI_SPEED);
		timeStamp = System.currentTimeMillis();
		horAccuracy = 0;
		vertAccuracy = 0;
		visibleSatellites = -1;
		usedSatellites = -1;
		isValid = true;
	}

	/** Create GPSLocation from raw values */
	protected GPSLocation(double latitude, double longitude, float altitude,
			float course, float speed, long timeStamp, int visibleSatellites,
			int usedSatellites, float horAccuracy, float vertAccuracy, boolean isValid) {

		if (latitude < 0) {
			lat_orientation = SOUTH;
		}
		this.latitude = Math.abs(latitude);
		if (longitude < 0) {
			lng_orientation = WEST;
		}
		this.longitude = Math.abs(longitude);
		this.altitude = altitude;
		this.course = course;
		this.speed = speed;
		this.timeStamp = timeStamp;
		this.visibleSatellites = visibleSatellites;
		this.usedSatellites = usedSatellites;
		this.horAccuracy = horAccuracy;
		this.vertAccuracy = vertAccuracy;
		this.isValid = isValid;
	}

	/** Set altitude in meters */
	protected void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	/** Set course (0 is upper point of compass, 90 is right) */
	protected void setCourse(float course) {
		this.course = course;
	}

	/** Set horizontal accuracy */
	protected void setHorAccuracy(float horAccuracy) {
		this.horAccuracy = horAccuracy;
	}

	/** Set true is location is valid */
	protected void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}

	/** Set latitude in decimal degrees */
	protected void setLatitude(double value) {
		// Orientation only ever becomes SOUTH here; a positive value keeps whatever orientation
		// was set before.
		if (value < 0) {
			lat_orientation = SOUTH;
		}
		latitude = Math.abs(value);
	}

	/** Set longitide in decimal degrees */
	protected void setLongitude(double value) {
		if (value < 0) {
			lng_orientation = WEST;
		}
		longitude = Math.abs(value);
	}

	/** Set speed in meters per second */
	protected void setSpeed(float speed) {
		this.speed = speed;
	}

	/** TimeStamp - milliseconds since January 1, 1970 (0 is epoch time) */
	protected void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/** Set used GPS satellites */
	protected void setUsedSatellites(int usedSatellites) {
		this.usedSatellites = usedSatellites;
	}

	/** Set vertical accuracy */
	protected void setVertAccuracy(float vertAccuracy) {
		this.vertAccuracy = vertAccuracy;
	}

	/** Set visible GPS satellites */
	protected void setVisibleSatellites(int visibleSatellites) {
		this.visibleSatellites = visibleSatellites;
	}

	/** Set latitude orientation */
	protected void setLatitudeOrient(int value) {
		lat_orientation = value;
	}

	/** Set longitude orientation */
	protected void setLongitudeOrient(int value) {
		lng_orientation = value;
	}

	/** Get altitude in meters * 100 */
	public int getAltitude() {
		// The int cast truncates toward zero, so 12.349 m becomes 1234.
		return (int) (altitude * MULTI_ALTITUDE);
	}

	/**
	 * Get course in degrees * 100. 0 is straight up, 90 is straight
	 * right
	 */
	public int getCourse() {
		return (int) (course * MULTI_COURSE);
	}

	/** Get horizontal accuracy in meters * 100 */
	public int getHorAccuracy() {
		return (int) (horAccuracy * MULTI_HORIZTL_AC);
	}

	/** Get vertical accuracy in meters * 100 */
	public int getVertAccuracy() {
		return (int) (vertAccuracy * MULTI_VERTICL_AC);
	}

	/** Get latitude */
	public int getLatitude() {
		// Truncates the magnitude before applying the sign: 50.08 with SOUTH gives -5008000.
		return ((int) (latitude * (double) MULTI_LATITUDE)) * lat_orientation;
	}

	/** Get longitude */
	public int getLongitude() {
		return ((int) (longitude * (double) MULTI_LONGITUDE)) * lng_orientation;
	}

	/** Get meters per second * 100 */
	public int getSpeed() {
		return (int) (speed * MULTI_SPEED);
	}

	/** Get used satellites */
	public int getSatellitesUsed() {
		return usedSatellites;
	}

	/** GPS satellites in view */
	public int getSatellitesInView() {
		return visibleSatellites;
	}

	/** TimeStamp - milliseconds since January 1, 1970 (0 is epoch time) */
	public long getTimeStamp() {
		return timeStamp;
	}

	public boolean isValid() {
		return isValid;
	}

	/** The diff values for calulator geodetic altitude is approx by latitude
	 */
	public int getGeodeticAltitude() {
		// diff = 700 * sin(latitude - 20 degrees). At latitude 20 it is 0; at 50 it is 350 m.
		// Latitude is the magnitude, so southern positions are treated like northern ones.
		double sin = Math.sin(Math.toRadians(latitude - 20));
		double diff = 2 * sin * 350;

		return (int) ((altitude - diff) * MULTI_ALTITUDE);
	}

	/** Return calculated azimuth to specified location */
	public int azimuthTo(final GPSLocation to) {
		final GPSLocation from = this;
		double from_lat = Math.toRadians(from.latitude * from.lat_orientation);
		double to_lat = Math.toRadians(to.latitude * to.lat_orientation);
		// Converts the distance back to metres and divides by a radius to get the central angle in
		// radians. A zero distance makes the next division by sin(d) divide by zero.
		double d = from.distanceTo(to) / Geographic.MULTI_DISTANCE / Geographic.EARTH_R;

		double cosAzimuth = (Math.sin(to_lat) - Math.sin(from_lat) * Math.cos(d))
				/ (Math.sin(d) * Math.cos(from_lat));

		double dlon = Math.toRadians(to.longitude * to.lng_orientation - from.longitude
				* from.lng_orientation);
		double dsin = Math.sin(dlon);
		// Rounding can push the cosine just past 1 or -1 due north or south, where acos has no value.
		double result = Math.toDegrees(Cyclometric.acos(Math.min(1, Math.max(-1, cosAzimuth))));
		// A positive longitude difference keeps the angle; a negative one mirrors it, so 90
		// becomes 270.
		if (dsin > 0) {
			return (int) (result * MULTI_AZIMUTH);
		} else if (dsin < 0) {
			return (int) ((360 - result) * MULTI_AZIMUTH);
		} else {
			// Equal longitudes: the target lies due north (0) or due south (180).
			return (int) (result * MULTI_AZIMUTH);
		}
	}

	/** Distance to location, in meters * 100 */
	public int distanceTo(final GPSLocation to) {
		final GPSLocation from = this;
		// Geographic.distance takes signed longitude/latitude pairs, longitude first.
		return (int) (Geographic.distance(from.longitude
				* from.lng_orientation, from.latitude
				* from.lat_orientation, to.longitude
				* to.lng_orientation, to.latitude * to.lat_orientation));
	}

	/** Two locations are same if TimeStamp value equals */
	public static boolean isSame(GPSLocation lhs, GPSLocation rhs) {
		// Only timestamps are compared; two nulls are equal by identity.
		if (lhs == rhs) {
			return true;
		} else if (lhs == null || rhs == null) {
			return false;
		} else {
			if (lhs.timeStamp == rhs.timeStamp) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Convert kilometers to degrees longitude using a mean diameter of Earth
	 * 
	 * @param theta
	 *            Latitude in degrees
	 * @param dist
	 *            Number of kilometers
	 * @return Degrees longitude
	 */
	protected static double kmToLongitude(double theta, double dist) {
		// At latitude 0 a degree is about 111.3195 km, so 10 km is about 0.0898 degrees. Near the
		// poles the divisor approaches zero and the result grows without bound.
		double longDist = longitudeDistKm(theta);
		return dist / longDist;
	}

	/**
	 * Convert kilometers to degrees latitude, using a mean diameter of Earth
	 * 
	 * @param theta
	 *            Latitude in degrees
	 * @param dist
	 *            Number of kilometers
	 * @return Degrees latitude
	 */
	protected static double kmToLatitude(double theta, double dist) {
		double latDist = latitudeDistKm(theta);
		return dist / latDist;
	}

	/**
	 * Returns the distance between two degrees of longitude at a given latitude
	 * 
	 * @param theta
	 *            Latitude in degrees
	 * @return Distance in km
	 */
	protected static double longitudeDistKm(double theta) {
		theta = Math.toRadians(theta);
		return (111.41288 * Math.cos(theta)) - (.09350 * Math.cos(3.0 * theta))
				+ (.00012 * Math.cos(5.0 * theta));
	}

	/**
	 * Returns the distance between two degrees of latitude at a given latitude
	 * 
	 * @param theta
	 *            Latitude in degrees
	 * @return Distance in km
	 */
	protected static double latitudeDistKm(double theta) {
		theta = Math.toRadians(theta);
		// At the equator this gives 111.13295 - 0.55982 + 0.00117 = 110.5743 km per degree.
		return 111.13295 - (0.55982 * Math.cos(2.0 * theta))
				+ (0.00117 * Math.cos(4.0 * theta));
	}
}
