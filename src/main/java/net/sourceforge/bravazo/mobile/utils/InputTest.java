package net.sourceforge.bravazo.mobile.utils;

/**
 * Java cross-platform converter of input information.
 *
 */

public abstract class InputTest {
	/**
	 *
	 * Converts string with coordinates to an integer value (5 digits after
	 * point).<br>
	 * Examples: "N47°12'21\""; "W35°20.54'"; "-59.40121"<br>
	 *
	 */
	public static int coordinationConvertor(String input)
	        throws IllegalArgumentException {
		// A comma is accepted as the decimal separator. A leading W/S makes the result negative,
		// and a leading E/N is simply dropped.
		int answer = 0;
		int sign = 1;
		// check signs:

		input = input.replace(',', '.');

		if (input.startsWith("w") || input.startsWith("W")
		        || input.startsWith("s") || input.startsWith("S")) {
			sign = -1;
			input = input.substring(1);
		}
		if (input.startsWith("e") || input.startsWith("E")
		        || input.startsWith("n") || input.startsWith("N")) {
			input = input.substring(1);
		}

		String[] minutes = { "0", "0", "0" };
		int pos1 = input.indexOf('\u00B0');
		// correct counts the parts after the degrees. The last part may lack its closing mark and
		// is still taken.
		int correct = 0;
		if (pos1 > -1) {
			minutes[0] = input.substring(0, pos1);
			input = input.substring(pos1 + 1);
			pos1 = input.indexOf('\'');
			if (pos1 > -1) {
				minutes[1] = input.substring(0, pos1);
				correct++;
				input = input.substring(pos1 + 1);
				pos1 = input.indexOf('"');
				if (pos1 > -1) {
					minutes[2] = input.substring(0, pos1);
					correct++;
				} else {
					if (input.length() > 0) {
						minutes[2] = input;
						correct++;
					}
				}
			} else {
				if (input.length() > 0) {
					minutes[1] = input;
					correct++;
				}
			}
		} else {
			minutes[0] = input;
		}

		// Only parts before the last one given are checked, so the last may be fractional.
		// "W35°20.54'" checks only "35" and yields -(35 + 20.54/60) * 100000 = -3534233.
		for (int i = 0; i < correct; i++)
			// only the last given part may be fractional
			if (minutes[i].indexOf('.') > -1) {
				// incorrect input
				throw new IllegalArgumentException("Incorrect input.");
			}
		double[] fminutes = new double[3];
		// преобразование градусов, минут, секунд к дробному типу
		try {
			fminutes[0] = Double.parseDouble(minutes[0]);
			fminutes[1] = Double.parseDouble(minutes[1]);
			fminutes[2] = Double.parseDouble(minutes[2]);
		} catch (Exception ex) {
			// incorrect input
			throw new IllegalArgumentException("Incorrect input.");
		}
		// отрицательные координаты:
		if (minutes[0].startsWith("-")) {
			// A minus sign on the degrees also makes the result negative, the same as a W/S
			// prefix.
			fminutes[0] *= -1;
			sign = -1;
		}
		// проверка правильности того, что градусы <= 180
		if (fminutes[0] > 180) {
			// incorrect input
			throw new IllegalArgumentException("Incorrect input.");
		}
		// minutes and seconds below 60
		for (int i = 1; i < 3; i++) {
			if (fminutes[i] >= 60 || fminutes[i] < 0) {
				// incorrect input
				throw new IllegalArgumentException("Incorrect input.");
			}
		}
		// The absolute value is rounded before the sign is applied.
		answer = (int) ((fminutes[0] + fminutes[1] / 60 + fminutes[2] / 3600) * 100000 + 0.5);
		answer *= sign;
		return answer;
	}

	/**
	 * Convert string into centimeters as integer.
	 *
	 * @param distance
	 * @param flag
	 *            - units of the input value
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static int distanceConvertor(String distance, int flag)
	        throws IllegalArgumentException {
		// parseInt and parseDouble throw NumberFormatException, a subclass of
		// IllegalArgumentException. Meters and yards may be fractional, and any other
		// flag returns 0.
		if (distance.startsWith("-")) {
			throw new IllegalArgumentException("Incorrect input.");
		}
		switch (flag) {
			case Geographic.METERS:
				// input value in meters:
				return (int) (Double.parseDouble(distance) * 100);
			case Geographic.YARDS:
				// input value in yards:
				return (int) (Double.parseDouble(distance) * 91.44);
		}
		return 0;
	}

	/**
	 * Convert string into cm/sec as integer.
	 *
	 * @param speed
	 * @param flag
	 *            - units of the input value
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static int speedConvertor(String speed, int flag)
	        throws IllegalArgumentException {
		// value can't be negative:
		if (speed.startsWith("-")) {
			throw new IllegalArgumentException("Incorrect input.");
		}
		switch (flag) {
			case Geographic.MPS:
				// input value in m/s:
				return Integer.parseInt(speed) * 100;
			case Geographic.KMPH:
				// input value in km/h:
				return (int) (Integer.parseInt(speed) * 27.78);
			case Geographic.MPH:
				// input value in mph:
				return (int) (Integer.parseInt(speed) * 44.704);
			case Geographic.KNOTS:
				// input value in kn:
				return (int) (Integer.parseInt(speed) * 51.444444);
		}
		return 0;
	}

}
