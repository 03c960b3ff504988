/*
 * Converts between JSON text and Java objects through one shared Gson instance with default
 * settings. toJson logs any failure and returns "{}", while fromJson and fromJsonArray let errors
 * propagate.
 */
package com.uc.vadda.util;

import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    public static com.google.gson.Gson gson = (new com.google.gson.GsonBuilder()).create();

    public JsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> class_t) {
        return gson.fromJson(json, class_t);
    }

    public static String toJson(Object obj) {
        String result = null;
        try {
            result = gson.toJson(obj);
        }
        catch(Throwable e)
        {
            Logger.logWarning("JsonUtils error", e.toString());
            result = "{}";
        }
        return result;
    }

    /**
     * Parses json as a top-level array and converts each element to aClass in order; a non-array
     * root throws.
     */
    public static <T> List<T> fromJsonArray(String json, Class<T> aClass) {
        com.google.gson.JsonArray jsonArray = new com.google.gson.JsonParser().parse(json).getAsJsonArray();
        List<T> list = new ArrayList<T>();
        for (com.google.gson.JsonElement t: jsonArray)
            list.add(gson.fromJson(t, aClass));

        return list;
    }
}
