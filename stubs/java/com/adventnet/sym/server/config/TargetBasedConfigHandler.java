/* Stand-in for the server core's domain lookups of targets: the domains (namespaces) of computers. */
package com.adventnet.sym.server.config;

import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.me.devicemanagement.framework.server.util.DBUtil;
import host.Db;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TargetBasedConfigHandler {
    private static final TargetBasedConfigHandler INSTANCE = new TargetBasedConfigHandler();

    public static TargetBasedConfigHandler getInstance() {
        return INSTANCE;
    }

    /** The domains of the computers the filters resolve to. */
    public List getDomainNetBIOSNames(List filterDOs) throws Exception {
        Set domains = new LinkedHashSet();
        for (Object id : TargetsUpdateUtilNew.getTargetResourceIdList(DBUtil.mergeDOs(filterDOs), 1, null, -1)) {
            domains.add(Db.value("SELECT DOMAIN_NETBIOS_NAME FROM Resource WHERE RESOURCE_ID = ?", id));
        }
        domains.remove(null);
        return new ArrayList(domains);
    }

    /** The domains of the customer's computers. */
    public List getDomainNetBIOSNames(Long customerID) {
        List domains = new ArrayList();
        Db.query("SELECT DISTINCT DOMAIN_NETBIOS_NAME FROM Resource WHERE CUSTOMER_ID = ? AND RESOURCE_TYPE = 1 AND DOMAIN_NETBIOS_NAME IS NOT NULL ORDER BY 1", customerID).forEach(row -> domains.add(row[0]));
        return domains;
    }
}
