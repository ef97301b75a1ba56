/*
 * Builds a Chrome legacy policy payload from each ChromeLegacyPolicy row. It collects the sites
 * linked to the row through ConfigSiteRel, splits off those whose SITE_TYPE is 64 as groups, and
 * resolves the remaining sites to URLs through WebDomainsUtil. The payload's same-site cookie
 * setting gets either a group id or the URL list, plus the minimum SSL version when one is set.
 * The last row's payload is returned, or null if none was built.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeLegacyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DO2ChromeLegacyPayload {
	public CommonPayload createPayload(DataObject dO) {
		ChromeLegacyPayload chromeLegacyPayload = null;
		try {
			Iterator rows = dO.getRows("ChromeLegacyPolicy");
			Row configDataRow = dO.getRow("ConfigData");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long uuid = (Long) row.get("CONFIG_DATA_ITEM_ID");
				String sslVersionMin = (String) row.get("SSL_MIN_VERSION");
				String LABEL = (String) configDataRow.get("LABEL");

				chromeLegacyPayload = new ChromeLegacyPayload("1.0", LABEL, "com.me.bmp.server.payload.chrome.ChromeLegacyPayload", "Legacy Payload");

		       // Only site links for this row's CONFIG_DATA_ITEM_ID are read, all from within the
		       // given data object.
		       Iterator itr = dO.getRows("ConfigSiteRel",new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), uuid, QueryConstants.EQUAL));
		       List siteList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
		       itr = dO.getRows("Sites",new Criteria(Column.getColumn("Sites", "SITE_ID"),siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64, QueryConstants.EQUAL)));
		       List grpList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
		       // After removal, siteList holds only the ordinary sites. For example, links to
		       // sites 5, 7 and 9, where 7 has SITE_TYPE 64, leave 5 and 9 for URL lookup and 7 as
		       // the group.
		       siteList.removeAll(grpList);
               HashMap domains = new WebDomainsUtil().getWebDomains(siteList);
               Long groupID = -1L;
               JSONArray siteUrls = new JSONArray();
               JSONObject siteDetails = null;
               Iterator it = grpList.iterator();
               // The loop keeps only the last group id, so if several group-type sites are linked,
               // the earlier ones are dropped; with none, groupID stays -1.
               while (it.hasNext())
               {
                 groupID = (Long) it.next();
               }
               
               Iterator ik = siteList.iterator();
               while (ik.hasNext())
               {
                 Long id = (Long) ik.next();
                 siteDetails = (JSONObject) domains.get(id);
                 siteUrls.put(siteDetails.getString("url"));
               }
				
				// A site group, when present, is used instead of the individual site URLs
				if(groupID != -1) {
				    chromeLegacyPayload.setURLSpecificSameSiteCookieBehavior(String.valueOf(groupID));
				}else {
				    chromeLegacyPayload.setURLSpecificSameSiteCookieBehavior(siteUrls);
				}

				if(sslVersionMin!=null) {
					chromeLegacyPayload.setSSLVersionMin(sslVersionMin);
				}

				chromeLegacyPayload.setPayloadContent();
				chromeLegacyPayload.setPayloadUUID(uuid);
			}
		} catch (Exception e) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeLegacyPayload", e);
		}
		return chromeLegacyPayload;
	}
}
