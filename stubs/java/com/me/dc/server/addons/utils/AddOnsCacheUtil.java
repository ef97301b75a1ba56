/* Stand-in for the framework's add-on cache: the status of an AddOns row, by add-on name. */
package com.me.dc.server.addons.utils;

import host.Db;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AddOnsCacheUtil {
    private static final Map<String, Object> CACHE = Collections.synchronizedMap(new HashMap<>());

    public static void addOrUpdateAddOnsParamsCache(String addonName) {
        CACHE.put(addonName, Db.value("SELECT ADDON_STATUS FROM AddOns WHERE ADD_ON_NAME = ?", addonName));
    }

    public static void removeAddOnInCache(String addonName) {
        CACHE.remove(addonName);
    }
}
