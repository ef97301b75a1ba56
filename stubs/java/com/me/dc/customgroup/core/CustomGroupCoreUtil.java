/* Stand-in for the framework's custom-group helpers. */
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class CustomGroupCoreUtil {
    private static final CustomGroupCoreUtil INSTANCE = new CustomGroupCoreUtil();

    public static CustomGroupCoreUtil getInstance() {
        return INSTANCE;
    }

    /** The customer's groups that are shared with every technician. */
    public Criteria getTechnicianCGShareCriteria(Long customerId, Long loginId, String groupType, boolean includeAll, boolean ownedOnly) {
        return new Criteria(Column.getColumn("CustomGroupExtn", "IS_SHARED"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomGroupExtn", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }
}
