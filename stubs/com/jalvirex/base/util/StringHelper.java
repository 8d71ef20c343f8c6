package com.jalvirex.base.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the framework's string helper.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Splits at each occurrence of the literal separator; an empty or null string gives an empty
     * array.
     */
    public static String[] split(String str, String separator) {
        if (isEmpty(str)) {
            return new String[0];
        }
        return str.split(Pattern.quote(separator));
    }
}
