package com.jalvirex.base.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the framework's settings reader: reads configuration.properties from the classpath
 * once. An absent key reads as "" (getString) or as the given default (getInt).
 */
public final class Configuration {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream("configuration.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private Configuration() {
    }

    public static String getString(String key) {
        return PROPERTIES.getProperty(key, "").trim();
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }
}
