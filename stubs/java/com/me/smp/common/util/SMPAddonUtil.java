/*
 * Stand-in for the framework's add-on sync helpers: the add-on's status time (AddOns) that agents
 * compare, and the customer's distribution-server metadata file.
 */
package com.me.smp.common.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import host.Db;

import java.io.File;

import org.json.JSONObject;

public class SMPAddonUtil {
    private static final SMPAddonUtil INSTANCE = new SMPAddonUtil();

    public static SMPAddonUtil getInstance() {
        return INSTANCE;
    }

    public void updateAddonStatusTime(String addonName) {
        Db.update("UPDATE AddOns SET STATUS_UPDATED_TIME = ? WHERE ADD_ON_NAME = ?", System.currentTimeMillis(), addonName);
    }

    /** Writes the customer's ds-meta-data.json with the update time, which tells distribution servers to sync. */
    public boolean updatedDSMetaDataFiles(Long customerId) throws Exception {
        ApiFactoryProvider.getFileAccessAPI().writeFile(DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "ds-meta-data.json",
                new JSONObject().put("updated_time", System.currentTimeMillis()).toString().getBytes());
        return true;
    }
}
