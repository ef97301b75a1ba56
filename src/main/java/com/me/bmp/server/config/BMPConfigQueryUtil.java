package com.me.bmp.server.config;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Builds the query that reads a configuration: ConfigData, its ConfigDataItem rows and, joined on
 * CONFIG_DATA_ITEM_ID, the settings tables of that configuration type.
 */
public class BMPConfigQueryUtil {

    private static final String[] BOOKMARK_TABLES = { "BookmarkConfigurations", "BookmarkGlobalSettings", "BookmarkDetails" };

    private static final String[] CHROME_TABLES = { "ChromeContentRestriction", "ChromeLegacyPolicy", "ChromeProxySettings", "ChromeSecurityRestriction",
            "ClearBrowsingDataOnExit", "ChromeSigninPolicy", "ConfigSiteRel", "BookmarkConfigurations", "BookmarkGlobalSettings", "BookmarkDetails" };

    /** 64001 (Chrome) has the Chrome policy tables and site links; other browsers the bookmark tables. */
    public static SelectQuery getConfigDataQuery(int configId) {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
        for (final String table : configId == 64001 ? CHROME_TABLES : BOOKMARK_TABLES) {
            query.addJoin(new Join("ConfigDataItem", table, new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, Join.LEFT_JOIN));
        }
        if (configId == 64001) {
            query.addJoin(new Join("ConfigSiteRel", "Sites", new String[] { "SITE_ID" }, new String[] { "SITE_ID" }, Join.LEFT_JOIN));
        }
        return query;
    }
}
