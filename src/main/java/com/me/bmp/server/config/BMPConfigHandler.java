package com.me.bmp.server.config;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.util.BSPUtil;

/**
 * Status and metadata records of profile collections.
 */
public class BMPConfigHandler {

    private static BMPConfigHandler configHandler = null;

    public static BMPConfigHandler getInstance() {
        if (configHandler == null) {
            configHandler = new BMPConfigHandler();
        }
        return configHandler;
    }

    /** Records when the collection's status was added (first call only) and last modified; epoch seconds. */
    public static void addOrUpdateProfileCollectionStatus(Long collnId, long addedTime, long modifiedTime) throws DataAccessException {
        if (BSPUtil.executeUpdate("UPDATE ProfileCollnStatus SET LAST_MODIFIED_TIME = ? WHERE COLLECTION_ID = ?", modifiedTime, collnId) == 0) {
            BSPUtil.executeUpdate("INSERT INTO ProfileCollnStatus (COLLECTION_ID, ADDED_TIME, LAST_MODIFIED_TIME) VALUES (?, ?, ?)", collnId, addedTime, modifiedTime);
        }
    }

    /** Records the collection's folder (relative to server.home) for the domain's metadata. */
    public void addorUpdateCollectionMetaData(Long collnId, String collnRelPath, String ns) throws DataAccessException {
        BSPUtil.executeUpdate("MERGE INTO CollectionMetaData (COLLECTION_ID, DOMAIN_NETBIOS_NAME, COLLN_PATH) KEY (COLLECTION_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, ?)", collnId, ns, collnRelPath);
    }
}
