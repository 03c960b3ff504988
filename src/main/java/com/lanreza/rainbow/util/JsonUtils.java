/*
 * Serialises objects and rebuilds typed lists with one shared Gson instance.
 */
package com.lanreza.rainbow.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON for the upload task store, through Gson.
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> List<T> parseList(String json, Class<T> cls) {
        List<T> list = new ArrayList<T>();
        // The input must be a JSON array. Each element is decoded on its own into cls, because a
        // List<T> type cannot carry T at runtime.
        for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
            list.add(GSON.fromJson(e, cls));
        }
        return list;
    }
}
