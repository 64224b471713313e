/*
 * Rounds a float to fixed decimals through its decimal string, ties toward zero, e.g.
 * round(2.345f, 2) gives 2.34.
 */
package com.norvelia.logic;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    public static float round(float value, int decimalPoints) {
        if (decimalPoints < 0) throw new IllegalArgumentException();
 
        BigDecimal bd = new BigDecimal(Float.toString(value));
        bd = bd.setScale(decimalPoints, RoundingMode.HALF_DOWN);
        return bd.floatValue();
    }
	
}
