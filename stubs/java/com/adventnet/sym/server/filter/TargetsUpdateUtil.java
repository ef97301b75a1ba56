/* Stand-in for the server core's platform split of targets: Computer.OS_PLATFORM 1 (Windows) or 2 (Mac). */
package com.adventnet.sym.server.filter;

import host.Db;

import java.util.ArrayList;
import java.util.List;

public class TargetsUpdateUtil {

    /** The resources of the platform, in a mutable list; the last argument is not used here. */
    public static List getTargetResourceListForPlatForm(List resourceIds, int platform, int osType) {
        List targets = new ArrayList();
        for (Object id : resourceIds) {
            if (Db.value("SELECT RESOURCE_ID FROM Computer WHERE RESOURCE_ID = ? AND OS_PLATFORM = ?", id, platform) != null) {
                targets.add(id);
            }
        }
        return targets;
    }
}
