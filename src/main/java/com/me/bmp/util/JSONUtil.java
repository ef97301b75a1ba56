package com.me.bmp.util;

/** JSON helpers. */
public class JSONUtil {

    private static final JSONUtil INSTANCE = new JSONUtil();

    public static JSONUtil getInstance() {
        return INSTANCE;
    }
}
