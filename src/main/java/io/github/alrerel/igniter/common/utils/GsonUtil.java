package io.github.alrerel.igniter.common.utils;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    /** Parses json into cls; null for empty text. */
    public static <T> T GsonToBean(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static String GsonString(Object object) {
        return GSON.toJson(object);
    }
}
