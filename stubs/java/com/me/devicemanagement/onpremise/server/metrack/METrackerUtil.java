/* Stand-in for the framework's tracking parameters (table METrackParams: PARAM_NAME, PARAM_VALUE). */
package com.me.devicemanagement.onpremise.server.metrack;

import host.Db;

import java.util.Properties;

public class METrackerUtil {

    /** The parameter as name and value; empty when it is not stored. */
    public static Properties getMETrackParams(String name) {
        return getMETrackParam(new Properties(), name, null);
    }

    /** Adds the parameter (or the default when it is not stored) to the properties given, and returns them. */
    public static Properties getMETrackParam(Properties properties, String name, String defaultValue) {
        Object value = Db.value("SELECT PARAM_VALUE FROM METrackParams WHERE PARAM_NAME = ?", name);
        if (value != null || defaultValue != null) {
            properties.setProperty(name, value != null ? (String) value : defaultValue);
        }
        return properties;
    }
}
