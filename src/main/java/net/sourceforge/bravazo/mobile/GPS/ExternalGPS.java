/*
 * Reads NMEA text lines from the subclass's input stream, groups one cycle of sentences, parses
 * them into a single GPSLocation and passes it to updateGPSLocation. Subclasses supply connect and
 * disconnect and must set up reader, buffer and lastLine before connected becomes true. getLine
 * and ungetLine share the buffer state, so a line pushed back at the end of one cycle starts the
 * next. When reads fail for too long, updateData sets reconnectNeeded, and the next call
 * disconnects and connects again.
 */
package net.sourceforge.bravazo.mobile.GPS;

import java.io.DataInputStream;
import java.util.Vector;

import net.sourceforge.bravazo.mobile.BravaZoException;

abstract public class ExternalGPS extends GPSProvider {

	/** The dead line which trigger reconnection (miliseconds) */
	public final static int DEAD_LINE_RECONNECT = 5000;

	//GSA/GSV/GGA/RMC each sentence should occur only one time in one collect period


	private static final byte GPUNKNOWN = 0;
	/**
	 * Type codes are bit flags (1, 2, 4, 8), so OR-ing the codes of parsed sentences builds a
	 * mask, and all four together give 15.
	 */
	private static final byte GPRMC = 1;
	private static final byte GPGGA = 2;
	private static final byte GPGSA = 1<<2;
	private static final byte GPGSV = 1<<3;
	/**
	 * Multiplier from DOP to stored accuracy: an hdop of 1.2 is stored as 9.0.
	 */
	private static final float MULTI_DOP=7.5f;

    protected boolean connected = false;
	protected boolean reconnectNeeded = false;

	protected DataInputStream reader;
	protected boolean quit;
	/**
	 * Bytes in buffer from bpos up to blen are read but not yet consumed; lastLine holds the
	 * latest line so that ungetLine can return it again.
	 */
	protected byte[] buffer;
	protected int bpos;
	protected int blen;
	protected StringBuffer lastLine;

	protected boolean ungetLine = false;


	public ExternalGPS() throws BravaZoException {
		super();

	}

	protected abstract boolean connect();

	protected abstract void disconnect();

	public synchronized void destroy() {
		super.destroy();
		quit = true;
		reconnectNeeded = false;
		disconnect();
	}

	/**
	 * Returns the next line, including its '\n', or the previous line again if ungetLine was
	 * called. Each byte is taken as one char. While no data is available it polls every 100 ms; t
	 * counts 0, 100, …, 1100, so about 1.1 s of silence throws COM_TIMEOUT.
	 */
	private String getLine() throws GPSException {
		if (ungetLine) {
			ungetLine = false;
			return lastLine.toString();
		} else {
			int t = 0;
			try {
				lastLine.delete(0, lastLine.length());

				while (!quit) {
					while (bpos < blen) {
						char ch = (char)buffer[bpos++];
						lastLine.append(ch);
						if (ch == '\n') {
							return lastLine.toString();
						}
					}
					int q = 0;
					while ((q = reader.available()) == 0) {
						if (t > 1000) {
							throw new GPSException(GPSException.COM_TIMEOUT);
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						t += 100;
					}


					// Never read more than the buffer holds.
					if (q > buffer.length) q = buffer.length;
					blen = reader.read(buffer, 0, q);
					if (blen == -1) {
						throw new GPSException(GPSException.COM_INPUT_ERROR);
					}
					bpos = 0;
					// The timeout counts silence only, so it restarts after every successful read.
					t = 0;
				}
			} catch (Exception e) {
				throw new GPSException(GPSException.COM_INPUT_ERROR);
			}
			if (quit) {
				throw new GPSException(GPSException.COM_HALTED);
			}
		}
		return "";
	}

	private void ungetLine() {
		ungetLine = true;
	}


	/**
	 * With sameBits equal to rhs, this is true when every bit of rhs is set in lhs.
	 */
	private boolean haveSameBits( int lhs, int rhs, int sameBits ) {
		return ( lhs & rhs ) == sameBits;
	}


	/**
	 * A cycle ends when all four types are seen, when the first header appears again, or when a
	 * second RMC arrives; in the last two cases the line is pushed back for the next call.
	 */
	protected void updateData() {
		GPSLocation location = new GPSLocation();
		try {
			if (reconnectNeeded) {
				disconnect();
				connect();
			}
			if (connected) {
				String firstSentence = null;
				int  parsedSentences = 0;
				int  parsedSentence=0;
				boolean allSentencesParsed = false;

				synchronized (reader) {
					do {
						String sentence = getLine();

						if ( firstSentence == null ) {
							// keep the first sentence header (e.g. "$GPGGA" or "$GPRMC")
							firstSentence = sentence.substring( 0, 6 );
						}
						else if( sentence.startsWith( firstSentence ) ) {
							// begin processing the very next cycle,
							// so unread the last line
							ungetLine();
							break;
						}

						// parse the sentence and proceed
						parsedSentence = parseNMEASentence( sentence, location );
						// check for everything to be parsed
						if       ( parsedSentence == GPRMC &&
								haveSameBits( parsedSentences, parsedSentence, GPRMC ) ) {
							// begin new cycle, because same sentence occurs twice
							ungetLine();
							break;
						}

						parsedSentences |= parsedSentence;
						// RMC, GGA and GSA give 7; adding GSV gives 15, which ends the loop.
						allSentencesParsed = haveSameBits( parsedSentences, GPRMC | GPGGA | GPGSA | GPGSV, GPRMC | GPGGA | GPGSA | GPGSV );

					} while ( !allSentencesParsed );
				}
				updateGPSLocation(location);
			}
		} catch (GPSException GPSex) {
			// Set reconnect flag
			boolean communicationFailed = GPSex.getCode() != GPSException.COM_HALTED;
			// A reconnect is requested only for failures other than a halt, and only after more
			// than DEAD_LINE_RECONNECT ms without data.
			boolean longTimeNoData = System.currentTimeMillis() - lastAvailableTime > DEAD_LINE_RECONNECT;
			if( communicationFailed && longTimeNoData ) {
				reconnectNeeded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * parse NMEA sentence and update corresponding fields in the location
	 * @param orgSentence - the NMEA sentence
	 * @return the type code of the parsed sentence
	 */
	private int parseNMEASentence(String orgSentence, GPSLocation location) {
		Vector dataFields=new Vector();
		int i;
		int XORChars=0;

		// parsing comma-delimit fields
		String sentence= orgSentence.trim();

		// Splits at commas and then at '*'. For "$GPGSV,3,1,11*7A" the fields are "$GPGSV", "3",
		// "1", "11", and "7A" is left as the checksum.
		while( (( i=sentence.indexOf(',') ) != -1) ||(( i=sentence.indexOf('*') ) != -1 )) {
			String data=sentence.substring(0, i);
			dataFields.addElement(data);
			sentence=sentence.substring(i+1);

		}
		boolean chckSumPresented=orgSentence.indexOf("*")!=-1;
		String chckSm=null;
		if(chckSumPresented) chckSm=sentence;
		else if(sentence.length()!=0)
			dataFields.addElement(sentence);
		if( dataFields.size()<=1 ) return GPUNKNOWN;
		String snType=(String)dataFields.firstElement();
		byte  snTypeCode= GPUNKNOWN;

		if      ( snType.startsWith("$GPRMC") ) { snTypeCode = GPRMC; }
		else if ( snType.startsWith("$GPGGA") ) { snTypeCode = GPGGA; }
		else if ( snType.startsWith("$GPGSA") ) { snTypeCode = GPGSA; }
		else if ( snType.startsWith("$GPGSV") ) { snTypeCode = GPGSV; }



		int satUsedGSA=0;

		// calculate checksum
		int len=dataFields.size();
		for(int field=0; field<len; field++) {
			String data=(String)dataFields.elementAt(field);
			// The '$' that starts the sentence is not part of the checksum.
			for(int j=data.length()-1; j>=(data.startsWith("$")?1:0) ;j--)
				XORChars ^=data.charAt(j);
			// The checksum is the XOR of every field char except a leading '$', plus a comma
			// between fields; the last field is followed by '*', which is not included.
			if(field!=len-1) XORChars ^=0x2C;
			if( data.length()==0)continue;
			switch(snTypeCode) {
			case GPRMC:{
				switch(field) {
				// This converts ddmm.mmmm to decimal degrees: 4807.038 becomes 48 + 7.038/60 =
				// 48.1173.
				case 3:{double v=Double.parseDouble(data);location.setLatitude((int)(v/100)+(v%100)/60);}break;
				case 4:{if(data.equalsIgnoreCase("S"))location.setLatitudeOrient(-1);}break;
				case 5:{double v=Double.parseDouble(data);location.setLongitude((int)(v/100)+(v%100)/60);}break;
				case 6:{if(data.equalsIgnoreCase("W")) location.setLongitudeOrient(-1);} break;
				case 7:{	double MPS_PER_KNOT=0.51444444;
				location.setSpeed((float)(MPS_PER_KNOT*Float.parseFloat(data)));  }break;
				//trigonometric true north system
				case 8:location.setCourse(Float.parseFloat(data)); break;
				}
			}break;
			case GPGGA:{
				switch(field) {
				//number of satellites in use
				case 7: if(location.getSatellitesUsed()<=0)
					location.setUsedSatellites(Integer.parseInt(data));break;
					//altitude in meters
				case 9:location.setAltitude(Float.parseFloat(data));break;
				}
			}break;
			case GPGSA:{
				// Fields 3 to 14 are the PRN slots; empty ones were skipped above, so only filled
				// slots are counted.
				if(field>=3 && field<=14)
					satUsedGSA++; //PRN
				switch(field){
				case 16: //hdop
					location.setHorAccuracy(MULTI_DOP*Float.parseFloat(data));
					break;
				case 17: //vdop
					location.setVertAccuracy(MULTI_DOP*Float.parseFloat(data));
					break;
				}
			}break;
			case GPGSV:{
				//number of satelittes to view
				if(field==3)location.setVisibleSatellites(Integer.parseInt(data));
			}break;
			// Unknown types return here, before validity and timestamp are set; their code of 0
			// adds nothing to the mask.
			default:
				// unknown sentence type
				return snTypeCode;
			}//end switch
		}//end for
		if(satUsedGSA!=0)//from satellites used in GSA
			location.setUsedSatellites(satUsedGSA);

		boolean checksumOK= true;
		// With no '*' the sentence counts as valid. Each parsed sentence overwrites isValid, so
		// the last sentence of a cycle decides it.
		if(chckSumPresented)checksumOK=Integer.parseInt(chckSm,16) == XORChars;
		location.setIsValid(checksumOK);
		location.setTimeStamp( System.currentTimeMillis() );
		return snTypeCode;
	}
}
