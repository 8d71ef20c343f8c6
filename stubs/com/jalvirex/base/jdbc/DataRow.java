package com.jalvirex.base.jdbc;

import com.jalvirex.base.util.MapHelper;

import java.util.HashMap;

/**
 * Stand-in for the framework's data row: one row of a data set, field name to value.
 */
public class DataRow extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public void set(String name, Object value) {
        put(name, value);
    }

    /**
     * A number, or a numeric string; anything else reads as 0.
     */
    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return MapHelper.getInt(this, name);
    }
}
