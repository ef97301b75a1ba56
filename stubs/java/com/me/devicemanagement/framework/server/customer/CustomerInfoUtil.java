/* Stand-in for the framework's customer lookups: the current customer is the current login's. */
package com.me.devicemanagement.framework.server.customer;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import host.Db;

public class CustomerInfoUtil {
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public Long getCustomerId() {
        return (Long) Db.value("SELECT CUSTOMER_ID FROM AaaLogin WHERE LOGIN_ID = ?", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
    }

    /** This host is on-premise, not the hosted multi-tenant edition. */
    public static boolean isSAS() {
        return false;
    }

    /** This host serves one organisation's customers, not a service provider's. */
    public boolean isMSP() {
        return false;
    }

    /** Whether the BrowserSecurity add-on is on, kept as the SyMParameter BSP_ADDON_ENABLED. */
    public static void setIsBSPAddonEnabledProperty(String enabled) {
        SyMUtil.updateSyMParameter("BSP_ADDON_ENABLED", enabled);
    }
}
