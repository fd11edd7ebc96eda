package net.sourceforge.bravazo.mobile.astronomic;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * В данном классе фигурирует все, что связано с временем:
 * юлианские дата и время, гринвичское сидерическое время,
 * местное и универсальное, поправка летнего времени, текущий часовой пояс и т.п.
 */
public class Times {

	long x;
	Date date;
	
	int l_h;
	int l_m;
	int l_s;
	int l_D;
	int l_M;
	int l_Y;
	
	int g_h;
	int g_m;
	int g_s;
	int g_D;
	int g_M;
	int g_Y;
	
	/**
	 * The u_ fields, offset and JD_offset are static, so every new Times overwrites what the
	 * static getJD, getJD2 and fractionYear read.
	 */
	static int u_h;
	static int u_m;
	static int u_s;
	static int u_D;
	static int u_M;
	static int u_Y;
	
	Calendar rightNow;
	static int offset;
	int summTime;
	static int JD_offset;
	TimeZone xx;
	boolean dlTime = false;

	/** Time in ms that the Sun and Moon screens take as now; 0 means the system clock. */
	static long now;
	
	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.Times(x,m,d,h)</b><br>Задание всемирного времени
	по дате и времени в часах*/
	public Times(int x_Y, int x_M, int x_D, double x_h) {
		offset = 0;
		u_Y = x_Y;
		u_M = x_M;
		u_D = x_D;
		u_h = (int) Math.floor(x_h);
		// Minutes are truncated and seconds are dropped. Example: 6.75 gives 6 h 45 m.
		u_m = (int) ((x_h - u_h) * 60);
		u_s = 0;
		/** x_h — время в часах с дробной частью,
		 * переводится в часы и минуты
		 */
	}
	
	/**
	 * <b>net.sourceforge.bravazo.mobile.astronomic.Times.Times</b><br>Расчет времени на основе системного
	 */
	public Times() {
		x = System.currentTimeMillis();
		fill();
	}

	/**
	 * <b>net.sourceforge.bravazo.mobile.astronomic.Times.Times(x)</b><br>Параметры, входящие в модуль заполнения,
	 * и заполнение их показаниями времени на момент входа
	 *
	 * @param x - время входа в виде long
	 */
	public Times(long x) {
		this.x = x;
		fill();
	}
	
	/**
	 * <b>net.sourceforge.bravazo.mobile.astronomic.Times.Times(offset)</b><br>Параметры, входящие в модуль заполнения,
	 * и заполнение их показаниями текущего времени со смещением
	 *
	 * @param offset - смещение времени в часах
	 */
	public Times(int offset) {
	    this.x = System.currentTimeMillis();
	    // The offset in hours is converted to milliseconds.
	    this.x += 3600000 * offset;
	    fill();
	}
	
	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.fill()</b><br>Заполнение полей местного, гринвичского и всемирного времени*/
	public void fill() {
		JD_offset = 0;

		date = new Date(x);	
		rightNow = Calendar.getInstance();
		TimeZone tz = rightNow.getTimeZone();

		offset = tz.getRawOffset();
		dlTime = tz.useDaylightTime();
		
		if (dlTime) {
			// The daylight saving in force on the date of x: the zone's offset then less the raw one.
			rightNow.setTime(date);
			summTime = tz.getOffset(1, rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DATE),
				rightNow.get(Calendar.DAY_OF_WEEK), (int) ((x + offset) % 86400000)) - offset;
		} else {
			summTime = 0;
		}
		rightNow.setTime(date);
		l_s = rightNow.get(Calendar.SECOND);
		l_m = rightNow.get(Calendar.MINUTE);
		l_h = rightNow.get(Calendar.HOUR_OF_DAY);
		l_D = rightNow.get(Calendar.DATE);
		l_M = rightNow.get(Calendar.MONTH);
		// Calendar.MONTH counts from zero, so one is added to get 1..12.
		l_M++;
		l_Y = rightNow.get(Calendar.YEAR);
		// The raw zone offset is subtracted, so the local-zone Calendar shows Greenwich wall time;
		// DST is removed in a second step below.
		x = x - offset;
		date.setTime( x ) ;
		rightNow.setTime(date);
		g_s = rightNow.get(Calendar.SECOND);
		g_m = rightNow.get(Calendar.MINUTE);
		g_h = rightNow.get(Calendar.HOUR_OF_DAY);
		g_D = rightNow.get(Calendar.DATE);
		g_M = rightNow.get(Calendar.MONTH);
		g_M++;
		g_Y = rightNow.get(Calendar.YEAR);
				
		x = x - summTime;
		date.setTime(x);
		rightNow.setTime(date);
		u_s = rightNow.get(Calendar.SECOND);
		u_m = rightNow.get(Calendar.MINUTE);
		u_h = rightNow.get(Calendar.HOUR_OF_DAY);
		u_D = rightNow.get(Calendar.DATE);
		u_M = rightNow.get(Calendar.MONTH);
		u_M++;
		u_Y = rightNow.get(Calendar.YEAR);
	}
	
	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.fractionYear(Y)</b><br>Поиск разницы между юлианского дня в данном году и юлианского дня в начале того же года
	 @param Y - год
	 @return Возвращает дробное значение года
	*/
	public static double fractionYear(int Y) {
		double frac = 0;
		
		double JD = getJD();
		double NY = getJDnewYear();
		
		
		if (Y%4 == 0) {
			// A year divisible by 4 is taken as 366 days long.
			frac = Y + (JD - NY) / 366;
		} else {
			frac = Y + (JD - NY) / 365;
		}
		
		return frac;
	}
	
	static double getOffset() {
		return (offset / 3600000.);
	}
	
	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.getJD()</b><br>Получение юлианской даты
	 * @return Значение юлианской даты
	*/
	public static double getJD() {
		int u_Y = Times.u_Y, u_M = Times.u_M; // local copies: the static date stays as it was set
		/** Январь и февраль считаются 13-м и 14-м месяцами предыдущего года */
		if (u_M < 3) {
			u_Y--;
			u_M += 12;
		}
		
		int A = u_Y / 100;
		int B = 2 - A + A / 4;
		// The time of day is a fraction of a day. Example: 18:30:00 gives 0.7708.
		double day = (u_s / 60. + u_m) / 60. + u_h;
		day = day / 24.;
		
		/* День считается дробной переменной —
		 * поскольку день может нести время, которое разбивается
		 * на доли дня, а счет, как известно, ведется от 0,5 юлианского
		 * дня или после 12:00
		 */
		double JD = day + u_D + (153 * u_M - 457) / 5 + 365 * u_Y + u_Y / 4 - u_Y / 100 + u_Y / 400 + 1721118.5;

		return JD;
	}
	
	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.getJD2()</b><br>
	 * Расчет юлианской даты на начало суток
	 * @return юлианская дата
	 */
	public static double getJD2() {
		int u_Y = Times.u_Y, u_M = Times.u_M; // local copies: the static date stays as it was set
		/** Январь и февраль считаются 13-м и 14-м месяцами предыдущего года */
		if (u_M < 3) {
			u_Y--;
			u_M += 12;
		}
		
		int A = u_Y / 100;
		int B = 2 - A + A / 4;
		double day = 0;
		
		// With day = 0 the result always ends in .5, which is midnight UT.
		double JD = day + u_D + (153 * u_M - 457) / 5 + 365 * u_Y + u_Y / 4 - u_Y / 100 + u_Y / 400 + 1721118.5;

		return JD;
	}
	
	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.getJDnewYear()</b><br>
	 * Получение юлианской даты нового года
	 * @return значение юлианской даты нового года
	*/
	public static double getJDnewYear() {
		int Y = u_Y - 1;	
		int M = 13;
		
		int A = Y / 100;
		int B = 2 - A + A / 4;
		
		double JD = 1 + (153 * M - 457) / 5 + 365 * Y + Y / 4 - Y / 100 + Y / 400 + 1721118.5;
		
		return JD;
	}

	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.SJD(JD)</b><br>
	 * Расчет количества юлианских столетий, прошедших с эпохи 2000 года.
	 * Эту величину для краткости принято называть «Юлианский век»
	 * @param JD - юлианская дата
	 * @return Возвращает количество юлианских столетий
	 */
	static double SJD(double JD) {
		// Counts Julian centuries of 36525 days since J2000.0.
		double T = (JD - 2451545) / 36525.;
		return T;
	}
	
	/**<b>net.sourceforge.bravazo.mobile.astronomic.Times.S0(JD)</b><br>
	 * Получение сидерического времени в Гринвиче
	 * @return Возвращает значение гринвичского сидерического времени в часах
	 * @param JD - юлианская дата
	 */
	static double S0(double JD) {
		double T = SJD(JD);
		double T2 = T * T;
		
		// The polynomial is in hours. The loops bring it into 0..24, and their iteration count
		// grows with the distance from the epoch.
		double S0 = 6.697374558 + (2400.05133691 * T) + (0.000025862 * T * T) - (0.0000000017 * T * T * T);
		while (S0 >= 24.) {
			S0 -= 24.;
		}
		while (S0 < 0) {
			S0 += 24;
		}
		return S0;
	}
}
