package com.norvelia.logic;

public class Interpolator {
	private final double lasting;
	private final int invalidateCount;
	private double value = 0;
	private int invalidCount;
	
	public Interpolator(double lasting, int invalidateCount) {
		this.lasting = lasting;
		this.invalidateCount = invalidateCount;
		this.invalidCount = 0;
	}

	/**
	 * Negative input is an invalid reading. Once more than invalidateCount such readings build up,
	 * the method returns NaN and resets. One valid reading lowers the count by invalidateCount.
	 */
	public double smooth(double d) {
		if (d < 0) {
			invalidCount = Math.min(invalidCount + 1, invalidateCount * 2);
		} else {
			if (value == 0) {
				value = d;
			} else {
				// Exponential smoothing: with lasting 0.3, a value of 100 and d of 110, the result
				// is 103.
				value = lasting * d + (1 - lasting) * value;
			}
			invalidCount = Math.max(invalidCount - invalidateCount, 0);
		}
		if (invalidCount > invalidateCount) {
			value = 0;
			return Double.NaN;
		} else {
			return (value > 0.1) ? value : 0;
		}
		
	}
}
