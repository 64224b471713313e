package com.norvelia.logic;

public class Interpolator {
	private final double lasting;
	private final int inv;
	private double value = 0;
	private int invc;
	
	public Interpolator(double lasting, int invalidateCount) {
		this.lasting = lasting;
		this.inv = invalidateCount;
		this.invc = 0;
	}

	/**
	 * Negative input is an invalid reading. Once more than inv such readings build up, the method
	 * returns NaN and resets. One valid reading lowers the count by inv.
	 */
	public double smooth(double d) {
		if (d < 0) {
			invc = Math.min(invc + 1, inv * 2);
		} else {
			if (value == 0) {
				value = d;
			} else {
				// Exponential smoothing: with lasting 0.3, a value of 100 and d of 110, the result
				// is 103.
				value = lasting * d + (1 - lasting) * value;
			}
			invc = Math.max(invc - inv, 0);
		}
		if (invc > inv) {
			value = 0;
			return Double.NaN;
		} else {
			return (value > 0.1) ? value : 0;
		}
		
	}
}
