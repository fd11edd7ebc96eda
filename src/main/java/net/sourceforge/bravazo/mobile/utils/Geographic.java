package net.sourceforge.bravazo.mobile.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Convertation of geographic units.
 * 
 */
public abstract class Geographic {
	/**Earth's radius in meters.*/
	public static final int EARTH_R = 6372795;
	/**Multiple for latitude coordinate (decimal with 5 digits after point).*/
	public static final double MULTI_LATITUDE = 100000;
	/**Multiple for logitude coordinate (decimal with 5 digits after point).*/
	public static final double MULTI_LONGITUDE = 100000;
	/**Multiple for altitude (decimal with 2 digits after point).*/
	public static final double MULTI_ALTITUDE = 100;
	/**Multiple for distance (decimal with 2 digits after point).*/
	public static final double MULTI_DISTANCE = 100;
	
	////////////////////////////// integer flags //////////////////////////////

	/**Decimal numbers, for example 59.40121*/
	public static final int DEC = 0x00;
	/**Integer numbers, for example 5940121*/
	public static final int INT = 0x01;
	
	////////////////////////////// coordinate flags //////////////////////////////
	
	/**Bit 0x02 means coordinate value: 0 = longitude, 1 = latitude*/
	public static final int LONGITUDE = 0x00;
	/**Bit 0x02 means coordinate value: 0 = longitude, 1 = latitude*/
	public static final int LATITUDE = 0x02;
	
	////////////////////////////// sign flags //////////////////////////////
	
	/**Sign is included as "-" before number*/
	public static final int SIGN = 0x00;
	/**Sign is included as character (N, S, E, W) before number*/
	public static final int CHAR_PREFIX = 0x04;
	
	////////////////////////////// degrees flags //////////////////////////////
	
	/**Degrees are included in string*/
	public static final int DEG = 0x00;
	/**Degrees and minutes are included in string*/
	public static final int MIN = 0x08;
	/**Degrees, minutes and seconds are included in string*/
	public static final int SEC = 0x10;
	
	////////////////////////////// distance flags //////////////////////////////
	
	public static final int METERS = 0x02;
	/**
	 * Distance and speed codes use bits 0x02..0x0E; bit 0x01 stays free for INT, which is why each
	 * switch matches both X and X + 1.
	 */
	public static final int KILOMETERS = 0x04;
	public static final int METRICAL = 0x06;
	public static final int MILES = 0x08;
	public static final int YARDS = 0x0A;
	public static final int FOOTS = 0x0C;
	public static final int IMPERIAL = 0x0E;
	public static final int WITHOUT_UNITS = 0x10;
	
	////////////////////////////// speed flags //////////////////////////////
	
	public static final int MPS = 0x02;
	public static final int KMPH = 0x04;
	public static final int MPH = 0x06;
	public static final int KNOTS = 0x08;
	
	////////////////////////////// distance methods //////////////////////////////
	
	/**
	 * Find great-circle distance from latitude and longtitude.
	 * @param lon1 - logitude of the first point
	 * @param lat1 - latitude of the first point
	 * @param lon2 - logitude of the second point
	 * @param lat2 - latitude of the second point
	 * @return distance in centimeters
	 */
	public static double distance(double lon1, double lat1, double lon2, double lat2){
		// Spherical law of cosines gives the central angle in radians. Multiplying by the radius
		// in meters and by MULTI_DISTANCE gives centimeters; 1 degree is about 11,122,600 cm.
		double scalar = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) +
						Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
						Math.cos(Math.toRadians(lon1-lon2));
		// Rounding can push the cosine of a zero angle just past 1, where acos has no value.
		double distance = Cyclometric.acos(Math.min(1, Math.max(-1, scalar))) * EARTH_R * MULTI_DISTANCE;
		return distance;
	}
	
	/**
	 * Find great-circle distance from latitude, longtitude and altitudes.
	 * @param lon1 - logitude of the first point
	 * @param lat1 - latitude of the first point
	 * @param alt1 - altitude of the first point
	 * @param lon2 - logitude of the second point
	 * @param lat2 - latitude of the second point
	 * @param alt2 - altitude of the second point
	 * @return distance in meters
	 */
	public static double distance(double lon1, double lat1, double alt1, double lon2, double lat2, double alt2){
		double scalar = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) +
						Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
						Math.cos(Math.toRadians(lon1-lon2));
		// The arc is taken at the lower point's radius and then combined with the altitude
		// difference as the two legs of a right triangle. The result is in meters, with no
		// MULTI_DISTANCE factor.
		double gcd = Cyclometric.acos(Math.min(1, Math.max(-1, scalar))) * (EARTH_R + Math.min(alt1, alt2));
		gcd = gcd * gcd;
		double zd = Math.max(alt1, alt2) - Math.min(alt1, alt2);
		zd = zd * zd;
		gcd += zd;
		double distance = Math.sqrt(gcd);
		return distance;
	}
	
	/**
	 * Find distance from latitude and longtitude.
	 * @param lon1 - logitude of the first point (integer value, 5 digits after point)
	 * @param lat1 - latitude of the first point (integer value, 5 digits after point)
	 * @param lon2 - logitude of the second point (integer value, 5 digits after point)
	 * @param lat2 - latitude of the second point (integer value, 5 digits after point)
	 * @return distance in centimeters
	 */
	public static int distance(int lon1, int lat1, int lon2, int lat2){
		// Integer coordinates carry 5 decimals, so 5940121 becomes 59.40121.
		double longitude1 = lon1 * 1.0 / MULTI_LONGITUDE;
		double latitude1 = lat1 * 1.0 / MULTI_LATITUDE;
		double longitude2 = lon2 * 1.0 / MULTI_LONGITUDE;
		double latitude2 = lat2 * 1.0 / MULTI_LATITUDE;
		// ceil rounds up to a whole centimeter. The longest possible arc, about 2,002,067,800 cm,
		// still fits in an int.
		int distance = (int) Math.ceil(Geographic.distance(longitude1, latitude1, longitude2, latitude2));
		return distance;
	}
	
	/**
	 * Return string value of integer coordinate.
	 * The following flags can be used in string of coordinate value:
	 * 0x01 - INT
	 * 0x02 - LATITUDE (LONGITUDE is 0x00)
	 * 0x04 - CHAR_PREFIX 
 	 * 0x08 - MIN (means degrees and minutes in string)
 	 * 0x10 - SEC (means degrees, minutes and seconds in string)
	 * Examples of coordinate strings:
	 * "W59.40121", "N47.35132", "S51°23'", "119°35'10\"", "E8°29'", "179°04'", "-31°08'25.42\""
	 * @param coord - coordinate value
	 * @param flag - flag of encoding (coordinate type, degrees units, sign)
	 * @return string value of the coordinate
	 */
	public static String getStringDegrees(int coord, int flag){
		int degrees, minutes, seconds;
		String answer = "";
		if(coord < 0){
			// The value is made positive and its sign moves to the prefix. Bit 0x04 chooses a
			// letter over "-", and bit 0x02 chooses S/N over W/E.
			if((flag & 0x04) > 0){
				coord = Math.abs(coord);
				answer += (flag & 0x02) > 0 ? "S" : "W";
			} else {
				coord = Math.abs(coord);
				answer += "-";
			}
		} else {
			if((flag & 0x04) > 0){
				answer += (flag & 0x02) > 0 ? "N" : "E";
			}
		}
		// If flag is DEC (degrees with 5 digits after point:
		if(flag < 0x08){
			if((flag & 0x01) > 0){
				// Adding half the multiplier rounds to the nearest degree: (5940121 + 50000) /
				// 100000 = 59.
				degrees = (coord + (int)MULTI_LATITUDE/2) / (int)MULTI_LATITUDE;
				answer += degrees + "\u00B0";
				return answer;
			} else {
				degrees = coord / (int)MULTI_LATITUDE;
				answer += degrees + ".";
				minutes = coord % (int)MULTI_LATITUDE;
				String fraction = "" + minutes;
				// Left padding keeps leading zeros: 5900121 gives "59." followed by "00121".
				while(fraction.length() < 5){
					fraction = "0" + fraction;
				}
				answer += fraction;
				// delete unnecessary zeros
	        	while(answer.endsWith("0") && !answer.endsWith(".0")){
	        		answer = answer.substring(0, answer.length() - 1);
	        	}
	        	answer += "\u00B0";
	        	return answer;
			}
		}
		degrees = coord / (int)MULTI_LATITUDE;
		// Minutes are kept scaled by 100000. For 5940121: 40121 * 60 = 2407260, which is 24.07260
		// minutes.
		minutes = (coord % (int)MULTI_LATITUDE) * 60;
		if((flag & 0x08) > 0){
			if((flag & 0x01) > 0){
				minutes = (minutes + (int)MULTI_LATITUDE/2) / (int)MULTI_LATITUDE;
				// Rounding up to 60 minutes carries into degrees. For example, a fraction of 99999
				// gives (5999940 + 50000) / 100000 = 60.
				if(minutes >= 60){
					degrees += 1;
					minutes = 0;
				}
				answer += degrees + "\u00B0";
				if(minutes < 10){
					answer += "0";
				}
				answer += minutes + "'";
				return answer;
			} else {
				// if degrees and minutes string is needed:
				answer += degrees + "\u00B0";
				// MULTI_LATITUDE*10 is 10 minutes in scaled units, so values below it get a
				// leading zero.
				if(minutes < (int)MULTI_LATITUDE*10){
					answer += "0";
				}
				answer += minutes /(int)MULTI_LATITUDE + "."; 
				String fraction = "" + minutes % (int)MULTI_LATITUDE;
				while(fraction.length() < 5){
					fraction = "0" + fraction;
				}
				answer += fraction;
				// delete unnecessary zeros
	        	while(answer.endsWith("0") && !answer.endsWith(".0")){
	        		answer = answer.substring(0, answer.length() - 1);
	        	}
	        	answer += "'";
	        	return answer;
			}
		}
		// The remaining minute fraction times 60 is seconds scaled by 100000. Continuing 5940121:
		// 7260 * 60 = 435600, which is 4.356 s, so the output is 59°24'04".
		seconds = (minutes % (int) MULTI_LATITUDE) * 60;
		minutes = minutes / (int) MULTI_LATITUDE;
		if((flag & 0x01) > 0){
			seconds = (seconds + (int)MULTI_LATITUDE/2) / (int)MULTI_LATITUDE;
			// Carries run seconds to minutes, then minutes to degrees, in that order, so a carry
			// from seconds can itself produce 60 minutes.
			if(seconds >= 60){
				minutes += 1;
				seconds = 0;
			}
			if(minutes >= 60){
				degrees += 1;
				minutes = 0;
			}
			answer += degrees + "\u00B0";
			if(minutes < 10){
				answer += "0";
			}
			answer += minutes + "'";
			if(seconds < 10){
				answer += "0";
			}
			answer += seconds + "\"";
			return answer;
		} else {
			answer += degrees + "\u00B0";
			if(minutes < 10){
				answer += "0";
			}
			answer += minutes + "'"; 
			if(seconds < (int)MULTI_LATITUDE*10){
				answer += "0";
			}
			answer += seconds /(int)MULTI_LATITUDE + "."; 
			String fraction = "" + seconds % (int)MULTI_LATITUDE;
			while(fraction.length() < 5){
				fraction = "0" + fraction;
			}
			answer += fraction;
    	}
		// delete unnecessary zeros
    	while(answer.endsWith("0") && !answer.endsWith(".0")){
    		answer = answer.substring(0, answer.length() - 1);
    	}
    	answer += "\"";
    	return answer;
    }
	
	/**
	 * Display units of distance.
	 * @param distance - value
	 * @param flag - unit type
	 * 	0x02 - METERS
		0x04 - KILOMETERS
		0x06 - METRICAL
		
		0x08 - MILES
		0x0A - YARDS
		0x0C - FOOTS
		0x0E - IMPERIAL
	 * @return "m", "ft", "yd", "mile", "km", "?"
	 */
	public static String getDistanceUnits(int distance, int flag){
		// METRICAL and IMPERIAL pick a unit by size; the distance is in centimeters, so 100000 is
		// 1 km and 160940 is about 1 mile. Each target code is a bit subset of the automatic code,
		// so the AND turns 0x06 into 0x02 and keeps the INT bit.
		switch(flag){
		case METRICAL:
		case METRICAL + 1:
			if(distance < 100000){
				flag &= METERS + 1;
			} else {
				flag &= KILOMETERS + 1;
			}
			break;
		case IMPERIAL:
		case IMPERIAL + 1:
			if(distance < 160940){
				flag &= YARDS + 1;
			} else {
				flag &= MILES + 1;
			}
			break;
		}
		switch(flag){
		case METERS:
		case METERS + 1:
			return "m";
		case KILOMETERS:
		case KILOMETERS + 1:
			return "km";
		case YARDS:
		case YARDS + 1:
			return "yd";
		case FOOTS:
		case FOOTS + 1:
			return "ft";
		case MILES:
		case MILES + 1:
			return "mile";
		}
		return "?";
	}
	
	/**
	 * Return string value of real distance.
	 * @param distance - distance value (in centimeters)
	 * @param flag - flag of encoding (units, integer part or not)
	 * @return string value of distance. Examples: 
	 * 17.31, 35.1, 1600
	 */
	public static String getStringDistance(int distance, int flag){
		String answer = "?";
		String s = "?";
		float dd = distance;
		boolean withoutUnits = false;
		// if units are not needed:
		if((flag & WITHOUT_UNITS) != 0){
			withoutUnits = true;
			// WITHOUT_UNITS is removed so the unit switches below match; the mask keeps the unit
			// bits and the INT bit.
			flag &= 0x0F;
		}
		// if remote units (little) are more suitable to value:
		switch(flag){
		case METRICAL:
		case METRICAL + 1:
			if(distance < 100000){
				flag &= METERS + 1;
			} else {
				flag &= KILOMETERS + 1;
			}
			break;
		case IMPERIAL:
		case IMPERIAL + 1:
			if(distance < 160940){
				flag &= YARDS + 1;
			} else {
				flag &= MILES + 1;
			}
			break;
		}
		switch(flag){
		case METERS:
		case METERS + 1:
			// Centimeters per unit: 100 per meter, 100000 per km, 91.44 per yard, 30.48 per foot,
			// 160940 per mile.
			dd = (float) (dd / 100.0);
			s = "m";
			break;
		case KILOMETERS:
		case KILOMETERS + 1:
			dd = (float) (dd / 100000.0);
			s = "km";
			break;
		case YARDS:
		case YARDS + 1:
			dd = (float) (dd / 91.44);
			s = "yd";
			break;
		case FOOTS:
		case FOOTS + 1:
			dd = (float) (dd / 30.48);
			s = "ft";
			break;
		case MILES:
		case MILES + 1:
			dd = (float) (dd / 160940.0);
			s = "mile";
			break;
		}
		// display only integer part:
		if((flag & INT) != 0){
			// Adding 0.5 before floor rounds half up: 17.5 gives 18.
			answer = "" + (int)Math.floor(dd + 0.5);
		} else {
			answer = decimals(dd);
		}
		return answer + (withoutUnits ? "" : s);
	}

	/**
	 * Writes a value with at most two decimals, its sign in front of the absolute value.
	 */
	private static String decimals(float dd) {
		dd = (float) (Math.floor(dd * 100 + 0.5) / 100); // round to hundredths first, so 5.996 carries to 6
		String answer = (dd < 0 ? "-" : "") + (int)Math.floor(Math.abs(dd));
		// Adding 0.005 rounds the fraction to two places. substring(1, 4) keeps ".dd" from a
		// string like "0.37", so 17.365 gives "17" + ".37".
		answer += Double.toString(Math.abs(dd) - Math.floor(Math.abs(dd)) + 0.005).substring(1, 4);
		// round like this: 17.365 -> 17.37 ; 5.99999 -> 6.000 ; 5.00501321 -> 5.005
		// delete unnecessary zeros
		while(answer.endsWith("0") && !answer.endsWith(".0")){
			answer = answer.substring(0, answer.length() - 1);
		}
		return answer;
	}
	
	/**
	 * Display units of speed.
	 * @param flag - unit type
	 * 	0x02 - MPS
		0x04 - KMPH
		0x06 - MPH
		0x08 - KNOTS
		
	 * @return "m/s", "km/h", "mph", "kn", "?"
	 */
	public static String getSpeedUnits(int flag){
		switch(flag){
		case MPS:
		case MPS + 1:
			return "m/s";
		case KMPH:
		case KMPH + 1:
			return "km/h";
		case MPH:
		case MPH + 1:
			return "mph";
		case KNOTS:
		case KNOTS + 1:
			return "kn";
		}
		return "?";
	}
	
	/**
	 * Return string value of speed.
	 * @param speed - speed in cm/sec
	 * @param flag - flag of encoding (units of speed, integer part)
	 * @return string value of speed. Examples: 
	 * 35km/h, 10.31m/s, 44km/h
	 */
	public static String getStringSpeed(int speed, int flag){
		String answer = "?";
		String us = "?";
		float fs = speed;
		boolean withoutUnits = false;
		// if units are not needed:
		if((flag & WITHOUT_UNITS) != 0){
			withoutUnits = true;
			flag &= 0x0F;
		}
		switch(flag){
		case MPS:
		case MPS + 1:
			fs = (float) (fs / 100.0);
			us = "m/s";
			break;
		case KMPH:
		case KMPH + 1:
			// Factors from cm/s: 1 cm/s is 0.036 km/h, 1 mph is 44.704 cm/s, and 1 knot is
			// 51.444444 cm/s.
			fs = (float) (fs * 0.036);
			us = "km/h";
			break;
		case MPH:
		case MPH + 1:
			fs = (float) (fs / 44.704);
			us = "mph";
			break;
		case KNOTS:
		case KNOTS + 1:
			fs = (float) (fs / 51.444444);
			us = "kn";
			break;
		}
		// display only integer part:
		if((flag & INT) != 0){
			answer = "" + (int)Math.floor(fs + 0.5);
		} else {
			answer = decimals(fs);
		}
		return answer + (withoutUnits ? "" : us);
	}
	
	/**
	 * Return a cut number according to the given range. Example:
	 * 15.85 : 10 = 5.85
	 * 100.87 : 90 = 10.87
	 * This is very useful for course displaying (see navigation mode).
	 * @param value
	 * @param range - length of interval
	 * @return value in interval [0...range)
	 */
	public static double toRange(double value, int range){
		// floor makes negative values wrap into [0, range): -10 with range 360 gives 350.
		value /= range;
		double p = Math.floor(value);
		value = (value - p) * range;
		return value;
	}
	
	/**
	 * Convert time as integer number (milliseconds) to string.
	 * @param time - timestamp in milliseconds
	 * @return formatted string - "HH:MM:SS DD.MM.YYYY"
	 */
	public static String timeToString(long time){
		// convert time in milliseconds to string
		Date currentDay = new Date(time);
		// Uses the default time zone. MONTH is zero-based, hence the + 1; hour, day and month are
		// not zero-padded.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDay);
		String stringDay =  calendar.get(calendar.HOUR_OF_DAY) + ":" + 
		(calendar.get(calendar.MINUTE) < 10 ? "0" : "") + 
		calendar.get(calendar.MINUTE) + ":" + 
		(calendar.get(calendar.SECOND) < 10 ? "0" : "") + 
		calendar.get(calendar.SECOND) + " " + 
		calendar.get(calendar.DAY_OF_MONTH) + "." + 
		(calendar.get(calendar.MONTH) + 1) + "." + 
		calendar.get(calendar.YEAR);
		return stringDay;
	}
	
	/**
	 * Convert time interval as integer number of hundredths of a second to string.
	 * @param time - time in hundredths of a second
	 * @return symmetrical string as "HH:MM:SS"
	 */
	public static String timeIntervalToString(long time){
		short h = 0; byte m = 0, s = 0;
		// There are 36000 tenths in an hour, 600 in a minute and 10 in a second. For example,
		// 366150 hundredths gives 36615 tenths, which prints as "1:01:01".
		time /= 10;	// tenths of a second
		h = (short) (time / 36000);
		time -= h*36000;
		m = (byte) (time / 600);
		time -= m*600;
		s = (byte) (time / 10);
		String answer = "" + h + ":" + (m < 10 ? "0" : "") + m +
			":" + (s < 10 ? "0" : "") + s;
		return answer;
	}
}
