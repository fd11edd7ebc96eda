// Stand-in for the JSR-179 Location API class javax.microedition.location.LocationProvider, which
// no registry serves. It plays a receiver whose fixes come from a text file named by the system
// property "location.fixes": one fix a line, "latitude, longitude, altitude, course, speed"
// (degrees, degrees, metres, degrees, m/s), optionally followed by horizontal and vertical
// accuracy in metres; a line "no fix" gives an invalid location without coordinates, as when the
// fix is lost; blank lines and lines starting with '#' are skipped. Like a receiver that
// needs time for its first fix, it delivers the first fix one interval after the listener is set
// (default interval 2 s), then one per interval, in order, starting again after the last.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A source of fixes.
 */
public class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;
	/** System property naming the fix file. */
	public static final String FIXES_PROPERTY = "location.fixes";

	private final List<float[]> fixes;
	private final List<double[]> positions;
	private Thread thread;

	private LocationProvider(List<double[]> positions, List<float[]> fixes) {
		this.positions = positions;
		this.fixes = fixes;
	}

	/**
	 * @return a provider reading the fix file, or null when no fix file is named or readable
	 */
	public static LocationProvider getInstance(Criteria criteria) {
		String name = System.getProperty(FIXES_PROPERTY);
		if (name == null) {
			return null;
		}
		List<double[]> positions = new ArrayList<double[]>();
		List<float[]> fixes = new ArrayList<float[]>();
		try (BufferedReader in = new BufferedReader(new FileReader(name))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\s*,\\s*");
				positions.add(line.equals("no fix") ? null
						: new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1])});
				float[] rest = new float[5];
				for (int i = 2; i < f.length && i < 7; i++) {
					rest[i - 2] = Float.parseFloat(f[i]);
				}
				fixes.add(rest);
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("location stand-in: can not read " + name + ": " + e);
			return null;
		}
		return positions.isEmpty() ? null : new LocationProvider(positions, fixes);
	}

	/**
	 * Delivers a fix every interval seconds (-1: every 2 s), the first after one interval, to the
	 * listener on a thread of its own; null stops the delivery.
	 */
	public synchronized void setLocationListener(final LocationListener listener, int interval,
			int timeout, int maxAge) {
		reset();
		if (listener == null) {
			return;
		}
		final long period = interval > 0 ? interval * 1000L : 2000L;
		thread = new Thread("location stand-in") {
			public void run() {
				listener.providerStateChanged(LocationProvider.this, AVAILABLE);
				for (int i = 0; !isInterrupted(); i = (i + 1) % fixes.size()) {
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
					double[] p = positions.get(i);
					float[] f = fixes.get(i);
					QualifiedCoordinates qc = p == null ? null
							: new QualifiedCoordinates(p[0], p[1], f[0], f[3], f[4]);
					listener.locationUpdated(LocationProvider.this,
							new Location(qc, f[1], f[2], System.currentTimeMillis()));
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the delivery.
	 */
	public synchronized void reset() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}
}
