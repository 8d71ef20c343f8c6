package com.jalvirex.base.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the framework's Base64 helper: the UTF-8 bytes of the text, in standard Base64.
 */
public final class Base64Helper {

    private Base64Helper() {
    }

    public static String encode(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }
}
