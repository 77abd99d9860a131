// Stand-in for the mediation core's (com.velrilio.sdk) number parsing helpers.
package com.velrilio.sdk.common.util;

public class NumberUtils {
    public static int parseInt(Object value) {
        return (int) parseDouble(value);
    }

    public static long parseLong(Object value) {
        return (long) parseDouble(value);
    }

    public static double parseDouble(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(String.valueOf(value).trim());
    }
}
