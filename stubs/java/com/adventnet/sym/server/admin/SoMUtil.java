/* Stand-in for the framework's domain management helper: counts of managed domains (table ManagedDomain). */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.DBUtil;

public class SoMUtil {
    private static final SoMUtil INSTANCE = new SoMUtil();

    public static SoMUtil getInstance() {
        return INSTANCE;
    }

    /** Managed Active Directory domains, narrowed by the criteria when given. */
    public int getManagedDomainsCount(Criteria criteria) {
        Criteria adDomains = adDomainCriteria(true);
        return DBUtil.getRecordCount("ManagedDomain", "RESOURCE_ID", criteria == null ? adDomains : adDomains.and(criteria));
    }

    /** Managed workgroups. */
    public int getWGManagedDomainsCount() {
        return DBUtil.getRecordCount("ManagedDomain", "RESOURCE_ID", adDomainCriteria(false));
    }

    private static Criteria adDomainCriteria(boolean isAD) {
        return new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), isAD, QueryConstants.EQUAL);
    }
}
