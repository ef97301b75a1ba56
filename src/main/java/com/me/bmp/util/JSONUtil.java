package com.me.bmp.util;

/** JSON helpers. */
public class JSONUtil {

    private static final JSONUtil INSTANCE = new JSONUtil();

    public static JSONUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the first key equal to the given one ignoring case, or null. */
    public static Object getFirstValueIgnoreCase(org.json.JSONObject json, String key) {
        for (String name : json.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                return json.get(name);
            }
        }
        return null;
    }
}
