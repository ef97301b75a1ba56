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

    private static final SyMUtil INSTANCE = new SyMUtil();

    public static SyMUtil getInstance() {
        return INSTANCE;
    }

    /** Decodes text the way the browser's decodeURIComponent does: '+' stays a plus. */
    public String decodeURIComponentEquivalent(String value) {
        return value == null ? null : java.net.URLDecoder.decode(value.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
    }
}
