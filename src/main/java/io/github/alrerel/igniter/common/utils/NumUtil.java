package io.github.alrerel.igniter.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumUtil {
    /** The number in text with exactly two decimals, rounded half up: "24.000000000000004" gives "24.00". */
    public static String toDecimal(String text) {
        return new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The number in text as a BigDecimal, for multiplying prices. */
    public static BigDecimal toDecimalMultiply(String text) {
        return new BigDecimal(text.trim());
    }
}
