/*
 * Looks up web domains for the current request with a single IN query over the given ids. One
 * method maps site ids to small JSON objects built from WebDomains rows. The other checks that
 * every requested web-domain group belongs to the current customer and throws IAM0003 otherwise.
 */
package com.me.bmp.webclient.inv.webdomains;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Web-domain lookups. */
public class WebDomainsUtil {

    /** Site id to {"url", "webdomain_name"} (both the domain) for the given web-domain sites. */
    public HashMap getWebDomains(List siteIds) throws DataAccessException {
        HashMap domains = new HashMap();
        Iterator rows = DataAccess.get("WebDomains", new Criteria(Column.getColumn("WebDomains", "WEB_DOMAIN_ID"), siteIds.toArray(), QueryConstants.IN)).getRows("WebDomains");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Ids with no WebDomains row are absent from the map, and both JSON keys carry the
            // same WEBDOMAIN_NAME value.
            domains.put(row.get("WEB_DOMAIN_ID"), new JSONObject().put("url", row.get("WEBDOMAIN_NAME")).put("webdomain_name", row.get("WEBDOMAIN_NAME")));
        }
        return domains;
    }

    /** Throws when one of the ids is not a web-domain group of the current customer. */
    public void validateIfGroupIsFound(Set groupIds) throws DataAccessException {
        Iterator rows = DataAccess.get("WebDomainGroup", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("WebDomainGroup", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL))).getRows("WebDomainGroup");
        int found = 0;
        while (rows.hasNext()) {
            rows.next();
            found++;
        }
        // Compares the number of rows found with the set's size. For example, ids {1,2} with only
        // 1 owned by this customer give 1 < 2 and throw.
        if (found < groupIds.size()) {
            throw new APIException("IAM0003", "Invalid web domain group id");
        }
    }
}
