package net.sourceforge.bravazo.mobile.socket;

/**
 * Interface for location changing listeners.
 *
 */
public interface TraceListener {
	/**
	 * Current location changed.
	 *
	 * @param userLocations
	 *            - last locations of all active users.
	 */
	public void positionChanged(UserLocations userLocations);
}
