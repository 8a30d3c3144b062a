package io.github.alrerel.igniter.common.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {
    /**
     * The value under key in a JSON object as text: a string, number or boolean as it reads, an
     * object or array as its JSON. "" when the key is missing or null, or json is no object.
     */
    public static String getJsonItem(String json, String key) {
        if (json == null || json.isEmpty()) {
            return "";
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return "";
            }
            JsonObject object = root.getAsJsonObject();
            JsonElement value = object.get(key);
            if (value == null || value.isJsonNull()) {
                return "";
            }
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
