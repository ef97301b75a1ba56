/* Stand-in for the server core's utilities: the persistence handle. */
package com.adventnet.sym.server.util;

import com.adventnet.persistence.Persistence;

public class SyMUtil {
    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
