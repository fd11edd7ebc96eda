// Stand-in for the JSR-179 Location API interface javax.microedition.location.LocationListener,
// which no registry serves.
package javax.microedition.location;

/**
 * Receives the fixes and state changes of a LocationProvider.
 */
public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
