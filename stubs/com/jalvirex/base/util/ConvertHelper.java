package com.jalvirex.base.util;

/**
 * Stand-in for the framework's conversion helper.
 */
public final class ConvertHelper {

    private ConvertHelper() {
    }

    /**
     * A string that is not a whole number gives 0.
     */
    public static int strToInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }
}
