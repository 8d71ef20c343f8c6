package com.jalvirex.base.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Stand-in for the framework's JSON helper; hands on to Jackson. A JSON object reads as a Map, an
 * array as a List.
 */
public final class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }

    public static String getJSONString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }

    public static Object getObjectByJSON(String json) throws IOException {
        return MAPPER.readValue(json, Object.class);
    }
}
