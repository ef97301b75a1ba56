/* Stand-in for the framework's settings helpers: NAT is configured when the host's NATSettings table has a row. */
package com.me.devicemanagement.framework.webclient.settings;

import host.Db;

public class SettingsUtil {

    public static boolean isNATConfigured() {
        return Db.value("SELECT 1 FROM NATSettings") != null;
    }
}
