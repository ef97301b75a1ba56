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

    /** The array's values as Longs. */
    public List convertLongJSONArrayTOList(JSONArray array) {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getLong(i));
        }
        return list;
    }
}
