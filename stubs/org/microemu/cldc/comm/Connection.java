// Stand-in for a serial port with an NMEA GPS receiver behind it, for "comm:<port>;baudrate=<n>"
// URLs, which MicroEmulator does not serve. Its Connector finds this class by the scheme name
// (org.microemu.cldc.<scheme>.Connection). The receiver sends the lines of the text file named by
// the system property "comm.nmea" (NMEA sentences, one a line; blank lines skipped), each ended
// by CR LF, one line every SENTENCE_PERIOD ms, starting again after the last; the port number is
// ignored. Bytes written to the port are dropped.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

/**
 * Opens the stand-in serial port.
 */
public class Connection implements ClosedConnection {
	/** System property naming the NMEA file. */
	public static final String FILE_PROPERTY = "comm.nmea";
	/** Time between two sentences in ms. */
	public static final long SENTENCE_PERIOD = 200;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String file = System.getProperty(FILE_PROPERTY);
		if (file == null) {
			throw new ConnectionNotFoundException("no NMEA file (-D" + FILE_PROPERTY + ") for " + name);
		}
		List<byte[]> sentences = new ArrayList<byte[]>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.US_ASCII)) {
			if (line.trim().length() > 0) {
				sentences.add((line.trim() + "\r\n").getBytes(StandardCharsets.US_ASCII));
			}
		}
		if (sentences.isEmpty()) {
			throw new ConnectionNotFoundException("empty NMEA file " + file);
		}
		int baudRate = 9600;
		int at = name.indexOf("baudrate=");
		if (at >= 0) {
			String rate = name.substring(at + 9);
			baudRate = Integer.parseInt(rate.indexOf(';') >= 0 ? rate.substring(0, rate.indexOf(';')) : rate);
		}
		return new Port(sentences, baudRate);
	}

	/**
	 * The open port.
	 */
	private static class Port implements CommConnection {
		private final NmeaStream in;
		private int baudRate;

		Port(List<byte[]> sentences, int baudRate) {
			this.in = new NmeaStream(sentences);
			this.baudRate = baudRate;
		}

		public int getBaudRate() {
			return baudRate;
		}

		public int setBaudRate(int baudRate) {
			int old = this.baudRate;
			this.baudRate = baudRate;
			return old;
		}

		public InputStream openInputStream() {
			return in;
		}

		public DataInputStream openDataInputStream() {
			return new DataInputStream(in);
		}

		public OutputStream openOutputStream() {
			return new OutputStream() {
				public void write(int b) {
				}
			};
		}

		public DataOutputStream openDataOutputStream() {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
			in.close();
		}
	}

	/**
	 * Releases sentence k at SENTENCE_PERIOD * k ms after opening; read blocks until a byte is
	 * released, available counts the released bytes not yet read.
	 */
	private static class NmeaStream extends InputStream {
		private final List<byte[]> sentences;
		private final long start = System.currentTimeMillis();
		private long released; // sentences released so far
		private int index = -1; // sentence being read
		private int pos;
		private volatile boolean closed;

		NmeaStream(List<byte[]> sentences) {
			this.sentences = sentences;
		}

		private synchronized int pending() {
			long due = (System.currentTimeMillis() - start) / SENTENCE_PERIOD + 1;
			if (index >= 0 && pos < sentences.get(index).length) {
				return sentences.get(index).length - pos;
			}
			if (released < due) {
				released++;
				index = (index + 1) % sentences.size();
				pos = 0;
				return sentences.get(index).length;
			}
			return 0;
		}

		public int available() throws IOException {
			if (closed) {
				throw new IOException("port closed");
			}
			return pending();
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			while (available() == 0) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new IOException("interrupted");
				}
			}
			synchronized (this) {
				byte[] s = sentences.get(index);
				int n = Math.min(len, s.length - pos);
				System.arraycopy(s, pos, b, off, n);
				pos += n;
				return n;
			}
		}

		public void close() {
			closed = true;
		}
	}
}
