package com.me.bmp.server.api.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns the JSON a client sends into the server's form. */
public class BSPAPIUtil {

    private static final BSPAPIUtil INSTANCE = new BSPAPIUtil();

    public static BSPAPIUtil getInstance() {
        return INSTANCE;
    }

    public static BSPAPIUtil getNewInstance() {
        return new BSPAPIUtil();
    }

    /**
     * A new object with every key upper-cased, in nested objects and arrays too: the inverse of
     * BSPRestResponseFilter's lower-casing. The client's object is left as it is.
     */
    public JSONObject wrapUserJSONToServerJSON(JSONObject userJSON) {
        JSONObject serverJSON = new JSONObject();
        for (String key : userJSON.keySet()) {
            serverJSON.put(key.toUpperCase(), wrap(userJSON.get(key)));
        }
        return serverJSON;
    }

    private Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return wrapUserJSONToServerJSON((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = new JSONArray();
            ((JSONArray) value).forEach(item -> array.put(wrap(item)));
            return array;
        }
        return value;
    }

    /**
     * Renames in place, in nested objects too, every key equal ignoring case to the first name of a
     * pair (from, to) to the second, and returns the same object.
     */
    public static JSONObject renameKeys(JSONObject json, String... fromTo) {
        for (String key : new ArrayList<>(json.keySet())) {
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                renameKeys((JSONObject) value, fromTo);
            } else if (value instanceof JSONArray) {
                ((JSONArray) value).forEach(item -> {
                    if (item instanceof JSONObject) {
                        renameKeys((JSONObject) item, fromTo);
                    }
                });
            }
            for (int i = 0; i < fromTo.length; i += 2) {
                if (key.equalsIgnoreCase(fromTo[i])) {
                    json.remove(key);
                    json.put(fromTo[i + 1], value);
                }
            }
        }
        return json;
    }
}
