/* Stand-in for the framework's server utilities: parameters in the SyMParameter table. */
package com.me.devicemanagement.framework.server.util;

import host.Db;

public class SyMUtil {

    public static String getSyMParameter(String name) {
        return (String) Db.value("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?", name);
    }

    public static void updateSyMParameter(String name, String value) {
        Db.update("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", name, value);
    }
}
