package net.sourceforge.bravazo.mobile.socket;

import java.util.Vector;

import net.sourceforge.bravazo.mobile.GPS.GPSLocation;

/**
 * List of last locations (new user's location replace previous location).
 *
 */
public class UserLocations {
	/**
	 * logins and locations are parallel vectors: the login at index i owns the location at index
	 * i, so every add, replace and remove must touch both at the same index.
	 */
	public Vector logins; // <String>
	public Vector locations; // <GPSLocation>
	private static UserLocations instance;

	private UserLocations() {
		logins = new Vector();
		locations = new Vector();
	}

	/**
	 * Singleton instance.
	 *
	 * @return instance of UserLocations.
	 */
	public static UserLocations getInstance() {
		if (instance == null) {
			instance = new UserLocations();
		}
		return instance;
	}

	/**
	 * Update last location of active user or add new user if user is not in
	 * list.
	 *
	 * @param login
	 *            - user login to find in list;
	 * @param location
	 *            - last location of this user.
	 */
	public synchronized void updateUser(String login, GPSLocation location) {
		boolean added = false;
		// A null login is never stored; removeUser calls equals on each stored login, which needs
		// it to be non-null.
		if (login == null) {
			return;
		}
		// Each login appears at most once, because a new entry is only appended when no match was
		// found.
		for (int i = 0; i < logins.size(); i++) {
			if (((String) logins.elementAt(i)).equals(login)) {
				// if user is present in list then replace his location:
				added = true;
				locations.setElementAt(location, i);
				break;
			}
		}
		if (!added) {
			// if user is not present in list then add new user with last
			// location:
			logins.addElement(login);
			locations.addElement(location);
		}
	}

	/**
	 * Remove user and his last location from the list.
	 *
	 * @param login
	 *            - login of the user to remove.
	 */
	public void removeUser(String login) {
		for (int i = 0; i < logins.size(); i++) {
			if (((String) logins.elementAt(i)).equals(login)) {
				logins.removeElementAt(i);
				locations.removeElementAt(i);
				break;
			}
		}
	}
}
