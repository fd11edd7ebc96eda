// Stand-in for the JSR-179 Location API class javax.microedition.location.QualifiedCoordinates,
// which no registry serves.
package javax.microedition.location;

/**
 * A position in decimal degrees (WGS84), altitude in metres, accuracies in metres.
 */
public class QualifiedCoordinates {
	private final double latitude;
	private final double longitude;
	private final float altitude;
	private final float horizontalAccuracy;
	private final float verticalAccuracy;

	public QualifiedCoordinates(double latitude, double longitude, float altitude,
			float horizontalAccuracy, float verticalAccuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.horizontalAccuracy = horizontalAccuracy;
		this.verticalAccuracy = verticalAccuracy;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}

	public float getHorizontalAccuracy() {
		return horizontalAccuracy;
	}

	public float getVerticalAccuracy() {
		return verticalAccuracy;
	}
}
