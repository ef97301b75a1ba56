package com.me.bmp.webclient.inv.webdomains;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Iterator;
import java.util.Set;

public class WebDomainsUtil {

    /** Throws when one of the ids is not a web-domain group of the current customer. */
    public void validateIfGroupIsFound(Set groupIds) throws DataAccessException {
        Iterator rows = DataAccess.get("WebDomainGroup", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), groupIds.toArray(), 8).and(new Criteria(Column.getColumn("WebDomainGroup", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0))).getRows("WebDomainGroup");
        int found = 0;
        while (rows.hasNext()) {
            rows.next();
            found++;
        }
        if (found < groupIds.size()) {
            throw new APIException("IAM0003", "Invalid web domain group id");
        }
    }
}
