package com.uc.vadda.util;

import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class JsonUtils {
    public static com.google.b.f gson = (new com.google.b.g()).a();

    public JsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> class_t) {
        // Unlike toJson, any exception here reaches the caller.
        return gson.a(json, class_t);
    }

    public static String toJson(Object obj) {
        String result = null;
        try {
            result = gson.a(obj);
        }
        catch(Throwable e)
        {
            Logger.logWarning("JsonUtils error", e.toString());
            // Any failure, including an Error, yields "{}" instead of an exception.
            result = "{}";
        }
        return result;
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> aClass) {
        // The returned list keeps the array's element order.
        com.google.b.i jsonArray = new com.google.b.q().a(json).l();
        List<T> list = new ArrayList<T>();
        for (com.google.b.l t: jsonArray)
            list.add(gson.a(t, aClass));

        return list;
    }
}
