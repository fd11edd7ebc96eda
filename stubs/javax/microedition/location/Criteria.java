// Stand-in for the JSR-179 Location API class javax.microedition.location.Criteria, which no
// registry serves. The stand-in provider takes every field from its fix file, so these wishes
// change nothing.
package javax.microedition.location;

/**
 * What the caller wishes from a provider.
 */
public class Criteria {
	public void setPreferredResponseTime(int responseTime) {
	}

	public void setSpeedAndCourseRequired(boolean speedAndCourse) {
	}

	public void setAltitudeRequired(boolean altitude) {
	}
}
