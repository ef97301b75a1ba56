package com.me.bmp.server.util;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The module's shared helpers. */
public class BSPUtil {

    private static final BSPUtil INSTANCE = new BSPUtil();

    public static BSPUtil getInstance() {
        return INSTANCE;
    }

    /** Closes both; either may be null. */
    public void closeDataSetAndConnection(DataSet ds, Connection conn) {
        try {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            Logger.getLogger("BMPServiceLogger").log(Level.WARNING, "Cannot close the connection", e);
        }
    }
}
