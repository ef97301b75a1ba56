package com.me.bmp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The module's shared helpers. */
public class BSPUtil {

    private static final BSPUtil INSTANCE = new BSPUtil();

    public static BSPUtil getInstance() {
        return INSTANCE;
    }

    /** The stored path of an uploaded file (the host's UploadedFile table), or null. */
    public String getBSPFilePath(long fileId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("UploadedFile", "FILE_ID"), fileId, QueryConstants.EQUAL);
        return (String) DataAccess.get("UploadedFile", criteria).getFirstValue("UploadedFile", "FILE_PATH");
    }

    /** A time in milliseconds, given as text, as yyyy-MM-dd HH:mm:ss in the server's time zone; null for no text. */
    public String getTimeFromString(String millis) {
        if (millis == null || millis.trim().isEmpty()) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(millis.trim())));
    }
}
