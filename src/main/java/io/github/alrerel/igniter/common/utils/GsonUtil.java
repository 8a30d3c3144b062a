package io.github.alrerel.igniter.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    /** Parses json into cls; null for empty text or text that is no JSON of cls. */
    public static <T> T GsonToBean(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String GsonString(Object object) {
        return GSON.toJson(object);
    }
}
