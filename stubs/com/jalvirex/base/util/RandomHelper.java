package com.jalvirex.base.util;

import java.util.Random;

/**
 * Stand-in for the framework's random helper.
 */
public final class RandomHelper {

    private static final Random RANDOM = new Random();

    private RandomHelper() {
    }

    /**
     * A string of the given number of random digits.
     */
    public static String getRandomStr(int length) {
        StringBuilder digits = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }
}
