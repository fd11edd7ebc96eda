package net.sourceforge.bravazo.mobile.utils;

/**
 * Cyclometric functions (arcus cosine).
 *
 */
public abstract class Cyclometric {
	
	/**
	 * Arcus cosine. To compute: cos(A) = x, A is found.
	 * @param x (-1 <= x <= 1)
	 * @return value (0 <= A <= PI)
	 */
	public static double acos(double x){
		// acos(x) = PI/2 - asin(x), so the result range follows from asin's.
		double y = asin(x);
		if(y == Double.NaN){
			return y;
		} else {
			return Math.PI/2 - y;
		}
	}
	
	/**
	 * Arcus sine. To compute: sin(A) = x, A is found.
	 * @param x (-1 <= x <= 1)
	 * @return value (-PI/2 <= A <= PI/2)
	 */
	public static double asin(double x){
		if(x < -1 || x > 1){
			return Double.NaN;
		} else if(x == -1 || x == 1){
			return x * Math.PI / 2;
		} else {
			// asin(x) = atan(x / sqrt(1 - x*x)). The values -1 and 1 are handled above because the
			// denominator would be zero there.
			return Cyclometric.arctan(x / Math.sqrt(1 - x*x));
		}
	}
	
	/**
	 * Simple algorithm of arctangent computation.
	 * @param x (-PI/2 < x < PI/2)
	 * @return value (-PI/2 < result < PI/2)
	 */
	private static double arctanSeries(double x){
		// Ten terms of the series x - x^3/3 + x^5/5 - ..., which converges quickly only for small
		// |x|; arctan keeps the argument small before calling this.
		double xn = x;
		double xn2 = x * x;
		double y = 0.0;
		for(int n = 0; n < 10; n++){
			if(n % 2 == 0){
				y += (1 / (2. * n + 1)) * xn;
			} else {
				y -= (1 / (2. * n + 1)) * xn;
			}
			xn *= xn2;
		}
		return y;
	}
	
	/**
	 * Arcus tangent. To compute: tg(A) = x, A is found.
	 * @param x
	 * @return value (-PI/2 < A < PI/2)
	 */
	public static double arctan(double x){
		int sign;
		if(x < 0){ 
			sign = -1;
			x *= -1;
		} else {
			sign = 1;
		}
		// Uses atan(x) = atan(c) + atan((x - c) / (1 + c*x)) with c = 0.5, 1 and 1.5, and atan(x)
		// = PI/2 - atan(1/x) for large x. For example, x = 1 gives PI/4 + arctanSeries(0).
		if(x < 0.4375){
			return sign * arctanSeries(x);
		} else if(x < 0.6875){
			return sign * (0.4636476090008061 + arctanSeries((x-0.5) / (1 + x/2)));
		} else if(x < 1.1875){
			return sign * (0.7853981633974483 + arctanSeries((x-1) / (1 + x)));
		} else if(x < 2.4375){
			return sign * (0.982793723247329 + arctanSeries((x-1.5) / (1 + 1.5 * x))); 
		} else {
			return sign * (1.5707963267948966 + arctanSeries(-1/x));
		}
	}
	
	/**
	 * Arcus tangent2 (Math.atan2(y,x)). To compute: tg(A) = y / x, A is found.
	 * @param y 
	 * @param x
	 * @return value (-PI < A <= PI)
	 */
	public static double atan2(double y, double x){
		// The origin returns 0. The result lies in (-PI, PI], and negative x is shifted by PI
		// according to the sign of y.
		if(y == 0 && x == 0){
			return 0;
		} else if(x > 0 && y == 0){
			return 0;
		} else if(x < 0 && y == 0){
			return Math.PI;
		} else if(y > 0){
			if(x == 0){
				return Math.PI/2;
			} else if(x > 0){
				return arctan(y/x);
			} else {
				return Math.PI + arctan(y/x);
			}
		} else if(y < 0){
			if(x == 0){
				return -Math.PI/2;
			} else if(x > 0){
				return arctan(y/x);
			} else {
				return arctan(y/x) - Math.PI;
			}
		} else {
			return 0;
		}
		
	}
}
