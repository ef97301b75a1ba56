/* Stand-in for the framework's client data folders: <server.home>/client-data, one folder per customer. */
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.io.File;

public class DCMetaDataUtil {
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataParentDir() {
        return com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir();
    }

    /** The current customer's folder. */
    public String getClientDataDir() {
        return getClientDataDir(CustomerInfoUtil.getInstance().getCustomerId());
    }

    public String getClientDataDir(Long customerId) {
        return getClientDataParentDir() + File.separator + customerId;
    }
}
