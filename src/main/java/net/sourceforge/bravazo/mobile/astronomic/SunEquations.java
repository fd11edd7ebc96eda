package net.sourceforge.bravazo.mobile.astronomic;

import net.sourceforge.bravazo.mobile.utils.Cyclometric;
import net.sourceforge.bravazo.mobile.utils.Geographic;

/**
 * В этом классе перечислены как основные математические формулы,
 * преимущественно для расчетов восхода и заката, так и перечислены зависимости
 * между географическими координатами и временем.
 *
 */
class SunEquations {

	/**
	 * Отклонение Солнца от горизонта в градусах на моменты восхода и захода Солнца
	 */
	public final static double DEVIATION_RISE_SET = -0.8333;
	
	/** Отклонение Солнца от горизонта в градусах на гражданские сумерки */
	public final static int DEVIATION_CIVIL = -6;
	
	/** Отклонение Солнца от горизонта в градусах на навигационные сумерки */
	public final static int DEVIATION_NAUTICAL = -12;

	/** Отклонение Солнца от горизонта в градусах на астрономические сумерки */
	public final static int DEVIATION_ASTRONOMICAL = -18;
	
	/**
	 * Средняя долгота Солнца
	 * @param JD - юлианская дата
	 * @return средняя долгота в градусах
	 */
	public static double LS(double JD) {
        // n is days since the J2000.0 epoch (JD 2451545.0). The mean longitude grows about 0.9856
        // degrees per day and is reduced into a 0..360 range.
        double n = JD - 2451545.0;  
        double L = 280.460 + 0.9856474 * n;
        return Geographic.toRange(L, 360);
	}
	
	/**
	 * Поиск средней аномалии Солнца
	 * @param JD - юлианская дата
	 * @return средняя аномалия в градусах
	 */
	static double anomaly(double JD) {
        double n = JD - 2451545.0;
        // Uses the same epoch as LS, but with its own rate and starting value.
        double M = 357.528 + 0.9856003 * n;
        return Geographic.toRange(M, 360);
	}

	/**
	 * Вычисление истинной долготы Солнца
	 * @param JD - юлианская дата
	 * @return истинная долгота в градусах
	 */
	static double eclipticLongitude(double JD) {
		double rad = Math.PI / 180;
		// The equation of centre is at most about ±1.94 degrees. The sum is not reduced again, so
		// the result can lie slightly below 0 or above 360.
		double c = 1.915 * Math.sin(anomaly(JD) * rad) + 0.02 * Math.sin(2. * anomaly(JD) * rad);
        double l = LS(JD) + c;
        return l;
	}
	
	/**
	 * Расчет угла между плоскостью эклиптики и экватора
	 * @param JD - юлианская дата
	 * @return угол наклона эклиптики в градусах
	 */
	static double obliquityOfEcliptic(double JD) {
        double n = JD - 2451545.0;
        double e = 23.439 - 0.0000004 * n;
        return e;
	}
	
	/**
	 * Вычисление значения склонения Солнца
	 * @param JD - юлианская дата
	 * @return значение склонения Солнца в градусах
	 */
	public static double declination(double JD) {
		double rad = Math.PI / 180;
        // The result lies within ±obliquity, roughly ±23.44 degrees, so asin never gets an
        // argument outside −1..1.
        double delta = Cyclometric.asin(Math.sin(obliquityOfEcliptic(JD) * rad) * Math.sin(eclipticLongitude(JD) * rad))
                       * 180. / Math.PI;
        return delta;
	}
	
	/**
	 * Точное вычисление значения прямого восхождения Солнца
	 * @param JD - юлианская дата
	 * @return значение прямого восхождения Солнца в часах
	 */
	public static double rightAscension(double JD) {
		double rad = Math.PI / 180;
		// arctan loses the quadrant. Example: λ = 100° gives about −79.1°, which folds to 10.9°
		// (0.73 h), and adding 6 h for kq = 1 gives 6.73 h (100.9°).
		double alpha = Cyclometric.arctan(Math.cos(obliquityOfEcliptic(JD) * rad) * Math.tan(eclipticLongitude(JD) * rad))
		               * 180. / Math.PI;
        alpha = Geographic.toRange(alpha, 90);
        // номер квадранта эклиптической долготы, по 6 часов на квадрант
        int kq = (int)Math.floor(eclipticLongitude(JD) / 90.);
        alpha = alpha / 15.;
        // kq can be −1 or 4 because the longitude is not reduced, so the final range reduction to
        // 24 hours is needed.
        alpha = alpha + kq * 6;
        return Geographic.toRange(alpha, 24);
	}
	
	/**
	 * Получение часового угла Солнца
	 * @param longitude - значение восточной долготы
	 * @param JD - значение юлианской даты
	 * @return значение часового угла в градусах
	 */
	static double getHA(double longitude, double JD) {
		// Julian days start at noon, so adding 0.5 gives the fraction since midnight. Example: JD
		// 2451545.25 gives 0.75 × 24 = 18 h UT.
		double UT = (JD + 0.5 - Math.floor(JD + 0.5)) * 24;
		double GST = Times.S0(JD);
        // Hours are converted to degrees at 15 per hour, and east longitude is added to get the
        // local hour angle.
        double HA = (GST + UT - rightAscension(JD)) * 15 + longitude;
        return Geographic.toRange(HA, 360);
	}
	
	/**
	 * Расчет значения азимута Солнца
	 * @param longitude - значение восточной долготы
	 * @param latitude - значение широты
	 * @param JD - значение юлианской даты
	 * @return значение азимута Солнца в градусах
	 */
	static double getAzimuth(double longitude, double latitude, double JD) {
		double HA = getHA(longitude, JD);
		double rad = Math.PI / 180;
        HA = getHA(longitude, JD);
        // arctan only resolves half a circle. The sign of this denominator, tested again below,
        // decides whether 180 degrees is added.
        double Z = -(Math.sin(HA * rad) * Math.cos(declination(JD) * rad)) / (
                   Math.sin(declination(JD) * rad) * Math.cos(latitude * rad) - 
                   Math.cos(declination(JD) * rad) * Math.cos(HA * rad) * Math.sin(latitude * rad));
        Z = Cyclometric.arctan(Z) * 180. / Math.PI;
        if (((Math.sin(declination(JD) * rad) * Math.cos(latitude * rad) - 
        		Math.cos(declination(JD) * rad) * Math.cos(HA * rad) * Math.sin(latitude * rad))) < 0) {
        	Z = Z + 180;
        }
        return Geographic.toRange(Z, 360);
	}
	
	/**
	 * Расчет значения высоты Солнца
	 * @param longitude - значение восточной долготы
	 * @param latitude - значение широты
	 * @param JD - значение юлианской даты
	 * @return значение высоты Солнца в градусах
	 */
	static double getAltitude(double longitude, double latitude, double JD) {
		double HA = getHA(longitude, JD);
		double rad = Math.PI / 180;
		double delta = declination(JD);
        // Because of asin, the altitude is always between −90 and 90 degrees.
        double h = Cyclometric.asin(Math.sin(latitude * rad) * Math.sin(delta * rad) + 
        		             Math.cos(latitude * rad) * Math.cos(delta * rad) * Math.cos(HA * rad)) * 180. / Math.PI;
        return h;
	}
	
	/**
	 * Расчет уравнения времени
	 * @param JD - значение юлианской даты
	 * @return значение уравнения времени в часах
	 */
	static double getTimeEquation(double JD) {
		double LS0 = LS(JD);
		// The amplitudes 460 and 592 are in seconds of time, which is why the result is divided by
		// 3600 to give hours.
		double E = -460 * Math.sin((LS0 + 79.5) * Math.PI / 180) + 592 * Math.sin(2 * LS0 * Math.PI / 180);
		E = E / 3600.;
		return E;
	}

	/**
	 * Отклонение высоты Солнца для различного вида сумерек и восходов<br>
	 *  DEVIATION_RISE_SET - Восходы/Заходы<br>
	 *  DEVIATION_CIVIL - Гражданские сумерки<br>
	 *  DEVIATION_NAUTICAL - Навигационные сумерки<br>
	 *  DEVIATION_ASTRONOMICAL - Астрономические сумерки<br>
	 *  @param deviation - выше используемое отклонение высоты Солнца
	 *  @param begin - начало сумерек
	 *  @param latitude - широта местности
	 *  @param JD - значение юлианской даты
	 *  @return время сумерек в часах или -1, если Солнце не достигает заданной высоты
	 */
	static double getTwilight(double deviation, boolean begin, double latitude, double JD) {
		double rad = Math.PI / 180;
		double HH;
		double fi = latitude;
		double delta = declination(JD);
		double E = getTimeEquation(JD);
	    delta = declination(JD);
	    // T1 is the cosine of the hour angle at which the Sun reaches the given altitude. When
	    // |T1| > 1 the Sun never reaches it that day, so −1 is returned.
	    double T1 = (Math.sin(deviation * rad) - Math.sin(fi * rad) * Math.sin(delta * rad)) / 
	                (Math.cos(fi * rad) * Math.cos(delta * rad));
	    double T0;
	    if (Math.abs(T1) > 1) {
	    	return -1;
	    } else {
	    	T0 = Cyclometric.acos(T1) * 180. / Math.PI;
            // Hour angle is converted to hours, 15 degrees per hour.
            T0 = T0 / 15.;
            if (begin) {
            	// Only latitude enters here, so the result is local solar time around noon,
            	// corrected by the equation of time.
            	HH = 12. - T0 - E;
            } else {
            	HH = 12. + T0 - E;
            }
	    }
	    return HH;
	}
}
