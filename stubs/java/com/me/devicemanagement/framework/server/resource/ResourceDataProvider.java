/* Stand-in for the framework's resource lookups: resources are rows in Resource. */
package com.me.devicemanagement.framework.server.resource;

import host.Db;

public class ResourceDataProvider {

    public static Object getResourceName(Long resourceId) {
        return Db.value("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", resourceId);
    }
}
