package com.me.bmp.server.util;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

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

    /** The stored path of an uploaded file (the host's UploadedFile table), or null. */
    public String getBSPFilePath(long fileId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("UploadedFile", "FILE_ID"), fileId, QueryConstants.EQUAL);
        return (String) DataAccess.get("UploadedFile", criteria).getFirstValue("UploadedFile", "FILE_PATH");
    }
}
