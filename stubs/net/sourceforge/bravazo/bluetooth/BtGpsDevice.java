/*
 * Stand-in for a Bluetooth NMEA GPS receiver (a device these machines lack), on BlueCove's
 * emulator stack: one emulated device offering a serial-port service with the 16-bit UUID 0x0100,
 * which GPS.BlueToothGPS searches for. To each client in turn it sends the lines of an NMEA text
 * file (one sentence a line, blank lines skipped), each ended by CR LF, one line every
 * SENTENCE_PERIOD ms, starting again after the last, until the client goes away.
 * Start (EmuServer running): java -Dbluecove.stack=emulator -cp <classes and jars>
 *   net.sourceforge.bravazo.bluetooth.BtGpsDevice stubs/data/gps.nmea
 */
package net.sourceforge.bravazo.bluetooth;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Serves the NMEA file to one client after another; run() does not return.
 */
public class BtGpsDevice implements Runnable {
	public static final int SENTENCE_PERIOD = 250;

	private final List<String> lines = new ArrayList<>();

	public BtGpsDevice(String nmeaFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(nmeaFile), StandardCharsets.US_ASCII)) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim() + "\r\n");
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new BtGpsDevice(args[0]).run();
	}

	public void run() {
		try {
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:0100;name=NMEA GPS");
			System.out.println("Bluetooth GPS " + LocalDevice.getLocalDevice().getFriendlyName() + " waits for clients");
			while (true) {
				StreamConnection con = notifier.acceptAndOpen();
				try {
					OutputStream out = con.openOutputStream();
					for (int i = 0;; i = (i + 1) % lines.size()) {
						out.write(lines.get(i).getBytes(StandardCharsets.US_ASCII));
						out.flush();
						Thread.sleep(SENTENCE_PERIOD);
					}
				} catch (IOException e) {
					System.out.println("Bluetooth GPS: client gone (" + e + ")");
				}
				con.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
