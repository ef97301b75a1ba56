package com.me.bmp.server.util;

import com.adventnet.persistence.Persistence;

/** The module's shared helpers. */
public class BSPUtil {

    private static final BSPUtil INSTANCE = new BSPUtil();

    public static BSPUtil getInstance() {
        return INSTANCE;
    }

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
