/* Stand-in for the on-premise database helpers: the version and architecture of the database the host runs. */
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.LinkedHashMap;

public class DBUtil {

    /** db.version and db.arch; the embedded database runs in this JVM, so its architecture is the JVM's. */
    public static LinkedHashMap getDBServerProperties() throws Exception {
        LinkedHashMap properties = new LinkedHashMap();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            properties.put("db.version", connection.getMetaData().getDatabaseProductVersion());
        }
        properties.put("db.arch", System.getProperty("sun.arch.data.model"));
        return properties;
    }
}
