package com.jalvirex.base.util;

/**
 * Stand-in for the framework's reflection helper.
 */
public final class ReflectHelper {

    private ReflectHelper() {
    }

    /**
     * A new instance of the named class through its no-argument constructor, or null when the class
     * can't be loaded or instantiated.
     */
    public static Object objectForName(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            return null;
        }
    }
}
