package com.me.bmp.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** JSON helpers. */
public class JSONUtil {

    private static final JSONUtil INSTANCE = new JSONUtil();

    public static JSONUtil getInstance() {
        return INSTANCE;
    }

    /** The request body as JSON; no body gives an empty object. */
    public static org.json.JSONObject mapToJSON(java.util.Map map) {
        return map == null ? new org.json.JSONObject() : new org.json.JSONObject(map);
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

    public List convertJSONArrayTOList(JSONArray jsonArray) {
        return jsonArray.toList();
    }

    public JSONArray convertListToJSONArray(List list) {
        return new JSONArray(list);
    }

    /** The array's values in a new mutable list. */
    public static List convertJSONArrayToList(JSONArray array) {
        return new ArrayList(array.toList());
    }

    /** The array's values as Longs. */
    public List convertLongJSONArrayTOList(JSONArray array) {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getLong(i));
        }
        return list;
    }
}
