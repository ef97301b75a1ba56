/* Stand-in for the framework's updates parameters (table UpdatesParams). */
package com.me.devicemanagement.framework.server.util;

import host.Db;

public class UpdatesParamUtil {

    public static String getUpdParameter(String name) {
        return (String) Db.value("SELECT PARAM_VALUE FROM UpdatesParams WHERE PARAM_NAME = ?", name);
    }
}
