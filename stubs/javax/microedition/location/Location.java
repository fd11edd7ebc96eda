// Stand-in for the JSR-179 Location API class javax.microedition.location.Location, which no
// registry serves.
package javax.microedition.location;

/**
 * One fix: coordinates, course in degrees, speed in m/s, time in ms since 1970.
 */
public class Location {
	private final QualifiedCoordinates coordinates;
	private final float course;
	private final float speed;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, float course, float speed, long timestamp) {
		this.coordinates = coordinates;
		this.course = course;
		this.speed = speed;
		this.timestamp = timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getCourse() {
		return course;
	}

	public float getSpeed() {
		return speed;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isValid() {
		return coordinates != null;
	}
}
