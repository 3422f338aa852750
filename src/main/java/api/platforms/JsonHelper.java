/*
 * Null-tolerant readers for Gson trees, inherited by the store adapters. They turn missing or null
 * values into "", 0, null or an empty array instead of throwing.
 */
package api.platforms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Utilidades compartidas para leer respuestas JSON.
 */
abstract class JsonHelper {

    protected static String getString(JsonObject obj, String key) {
        // A missing key or JSON null gives "". A number is returned as its text, so 12 gives "12".
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        return obj.get(key).getAsString();
    }

    protected static float getFloat(JsonObject obj, String key) {
        try {
            // A missing key or null gives 0. A non-numeric string such as "abc" makes getAsFloat
            // throw NumberFormatException, which also maps to 0.
            if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
                return 0f;
            }
            return obj.get(key).getAsFloat();
        } catch (NumberFormatException ex) {
            return 0f;
        }
    }

    protected static JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    protected static JsonArray asArray(JsonElement element) {
        // A fresh empty array lets callers loop without a null check.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }
}
