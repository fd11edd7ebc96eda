package net.sourceforge.bravazo.mobile.GPS;

import java.io.DataInputStream;

import net.sourceforge.bravazo.mobile.BravaZoException;
import net.sourceforge.bravazo.mobile.MapManager;
import net.sourceforge.bravazo.mobile.bt.BtClientConst;
import net.sourceforge.bravazo.mobile.bt.BtClientManager;
import net.sourceforge.bravazo.mobile.bt.BtMenuManager;

public class BlueToothGPS extends ExternalGPS {

	/**
	 * The constructor returns before the connection exists; connect runs on its own thread, and a
	 * failed connect destroys this provider instead of starting the timer.
	 */
	public BlueToothGPS() throws BravaZoException {
		// Connect in the background, then start the update timer
		Thread th = new Thread(new Runnable() {
			public void run() {
				if (connect()) {
					type = GPS_BLUETOOTH;
					initTimer();
				} else {
					destroy();
				}
			}
		});
		th.start();
	}

	/**
	 * This is a no-op while connected. After a successful connect, the read state is reset, so
	 * getLine starts with an empty buffer and no pushed-back line. Not synchronized: it waits for
	 * the user's choice of device, which must not hold up the provider's listener methods.
	 */
	protected boolean connect() {
		if (connected) {
			return true;
		}
		BtClientManager btManager = BtClientManager.getInstance();
		BtMenuManager.getInstance().setParent(MapManager.getInstance());
		if (!btManager.isAvailable() || (!btManager.connectToAny(BtClientConst.UUID_GPS, true)) || btManager.isAvailable()) {
			return false;
		}
		try {
			reader = new DataInputStream(btManager.getInputStream());
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		buffer = new byte[4096];
		lastLine = new StringBuffer();
		bpos = 0;
		blen = 0;
		quit = false;
		connected = true;
		reconnectNeeded = false;
		ungetLine = false;
		return true;
	}

	/**
	 * Close errors are swallowed. The buffer and line are dropped, so getLine must not run again
	 * until connect succeeds.
	 */
	protected synchronized void disconnect() {
		if (!connected) {
			return;
		}
		connected = false;
		try {
			reader.close();
			reader = null;
		} catch (Exception ex) {
		}
		try {
			BtClientManager.getInstance().disconnect(BtClientConst.PRIORITY_GPS);
		} catch (Exception ex) {

		}
		bpos = 0;
		blen = 0;
		buffer = null;
		lastLine = null;
	}
}
