package net.sourceforge.bravazo.mobile.socket;

/**
 * Interface for server data listeners.
 *
 */
public interface ServerListener {
	/**
	 * Server error occured.
	 *
	 * @param code
	 *            - integer error code.
	 */
	public void serverError(int code);

	/**
	 * Connection error occured.
	 *
	 * @param exception
	 *            - connection exception.
	 */
	public void connectionError(ConnectionException exception);

	/**
	 * Parking or tracking status of a user in the server session changed.
	 *
	 * @param parking
	 *            - parking status;
	 * @param tracking
	 *            - tracking status.
	 */
	public void parkingTrackingChange(boolean parking, boolean tracking);

}
