package com.me.bmp.webclient.inv.webdomains;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Web-domain lookups. */
public class WebDomainsUtil {

    /** Site id to {"url", "webdomain_name"} (both the domain) for the given web-domain sites. */
    public HashMap getWebDomains(List siteIds) throws DataAccessException {
        HashMap domains = new HashMap();
        Iterator rows = DataAccess.get("WebDomains", new Criteria(Column.getColumn("WebDomains", "WEB_DOMAIN_ID"), siteIds.toArray(), 8)).getRows("WebDomains");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            domains.put(row.get("WEB_DOMAIN_ID"), new JSONObject().put("url", row.get("WEBDOMAIN_NAME")).put("webdomain_name", row.get("WEBDOMAIN_NAME")));
        }
        return domains;
    }
}
