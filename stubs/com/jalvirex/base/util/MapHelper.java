package com.jalvirex.base.util;

import java.util.Map;

/**
 * Stand-in for the framework's map helper: an absent key reads as "" or 0.
 */
public final class MapHelper {

    private MapHelper() {
    }

    public static String getString(Map map, String key) {
        Object value = map.get(key);
        return (value == null) ? "" : value.toString();
    }

    public static int getInt(Map map, String key) {
        return ConvertHelper.strToInt(getString(map, key));
    }
}
