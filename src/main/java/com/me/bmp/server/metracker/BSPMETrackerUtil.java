package com.me.bmp.server.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The queries behind the BMP inventory tracker. Profiles are those of the profile store out of
 * trash: PROFILE_TYPE is the configuration id and PLATFORM_TYPE the OS platform (1 Windows, 2 Mac).
 * A profile is published once it has a ProfileToCollection row and associated while a device holds
 * it in RecentProfileForResource without being marked for delete.
 */
public class BSPMETrackerUtil {

    private static final Logger LOGGER = Logger.getLogger("BSPMETrackLog");

    private static final BSPMETrackerUtil INSTANCE = new BSPMETrackerUtil();

    public static final String profilecount = "profilecount";
    public static final String profileassociatedcount = "profileassociatedcount";
    public static final String profilepublishedcount = "profilepublishedcount";

    private static final String[] PROFILE_ID = {"PROFILE_ID"};
    private static final int BROWSER_ROUTER = 64011;

    /** The browser customization configuration of each browser code: 1 Chrome, 2 Firefox, 5 Chromium Edge, and browser code 31. */
    private static final Map<Integer, Integer> BROWSER_CUSTOMIZATION = Map.of(1, 64001, 2, 64004, 5, 64003, 31, 64008);
    private static final int OTHER_CHROMIUM_CUSTOMIZATION = 64010;
    private static final String BSP_CHROME_EXTENSION = "mhkgegcmcapcgmnnloigolapjkajgfmd";

    public static BSPMETrackerUtil getInstance() {
        return INSTANCE;
    }

    /** Total, published and associated profiles of the configuration; osPlatform -1 takes every platform. */
    public SelectQuery getPolicyQueryType(int configId, int osPlatform) {
        return getPolicyQueryType(Arrays.asList(configId), null, osPlatform == -1 ? null : Arrays.asList(osPlatform));
    }

    /** The same counts over several configurations and platforms (all when null), narrowed by the criteria when given. */
    public SelectQuery getPolicyQueryType(List configIds, Criteria criteria, List<Integer> osPlatforms) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "ProfileToCollection", PROFILE_ID, PROFILE_ID, Join.LEFT_JOIN));
        // IS_MOVED_TO_TRASH is false for every profile counted, so matching it with MARKED_FOR_DELETE
        // leaves out the devices the profile is being removed from.
        query.addJoin(new Join("Profile", "RecentProfileForResource", new String[]{"PROFILE_ID", "IS_MOVED_TO_TRASH"},
                new String[]{"PROFILE_ID", "MARKED_FOR_DELETE"}, Join.LEFT_JOIN));
        query.addSelectColumn(profileCount("Profile", profilecount));
        query.addSelectColumn(profileCount("ProfileToCollection", profilepublishedcount));
        query.addSelectColumn(profileCount("RecentProfileForResource", profileassociatedcount));
        Criteria profiles = profilesOf(configIds.toArray());
        if (osPlatforms != null) {
            profiles = profiles.and(new Criteria(Column.getColumn("Profile", "PLATFORM_TYPE"), osPlatforms.toArray(), QueryConstants.IN));
        }
        query.setCriteria(criteria == null ? profiles : profiles.and(criteria));
        return query;
    }

    /** Narrows the associated count of the query to profiles held by devices of the OS platform. */
    public SelectQuery getOSSpecificAssociatedCount(SelectQuery query, int osPlatform) {
        query.addJoin(new Join("RecentProfileForResource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), osPlatform, QueryConstants.EQUAL)));
        return query;
    }

    /** The named column of the query's first row; null when there is no row or the query fails. */
    public Object getValue(SelectQuery query, String alias) {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, connection);
            return ds.next() ? ds.getValue(alias) : null;
        } catch (Exception e) {
            SyMLogger.error(LOGGER, "BSPMETrackerUtil", "getValue", "Exception while reading " + alias + " of " + query, e);
            return null;
        }
    }

    /** Browser router profiles with several payloads, split by whether the payloads' "browser" keys name one destination or more. */
    public SelectQuery getBrowserRouterInvDetailsQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "BrowserRouterPayloadSummary", PROFILE_ID, PROFILE_ID, Join.INNER_JOIN));
        query.addSelectColumn(count("BrowserRouterPayloadSummary", "MULTI_DEST_PROFILE_ID", "BR_MULTI_PAYLOAD_MULTI_DEST_BROWSER_COUNT"));
        query.addSelectColumn(count("BrowserRouterPayloadSummary", "SAME_DEST_PROFILE_ID", "BR_MULTI_PAYLOAD_SAME_DEST_BROWSER_COUNT"));
        query.addSelectColumn(count("BrowserRouterPayloadSummary", "MULTI_PAYLOAD_PROFILE_ID", "BR_MULTI_PAYLOAD_COUNT"));
        query.setCriteria(profilesOf(BROWSER_ROUTER));
        return query;
    }

    /** Profiles of the browser's customization configuration whose payloads name the BSP extension. */
    public SelectQuery getBSPExtensionCountQuery(Criteria criteria, String extensionId, int browser) {
        return extensionCountQuery(criteria, extensionId, BROWSER_CUSTOMIZATION.get(browser));
    }

    public SelectQuery getBSPOtherChromiumExtensionCountQuery(Criteria criteria) {
        return extensionCountQuery(criteria, BSP_CHROME_EXTENSION, OTHER_CHROMIUM_CUSTOMIZATION);
    }

    private SelectQuery extensionCountQuery(Criteria criteria, String extensionId, Integer configId) {
        Criteria naming = new Criteria(Column.getColumn("ProfilePayload", "PAYLOAD_DATA"), "*" + extensionId + "*", QueryConstants.LIKE);
        SelectQuery query = getPolicyQueryType(Arrays.asList(configId), criteria == null ? naming : naming.and(criteria), null);
        query.addJoin(new Join("Profile", "ProfilePayload", PROFILE_ID, PROFILE_ID, Join.INNER_JOIN));
        return query;
    }

    /**
     * Profiles of the configuration on the OS platform whose published versions hold the payload
     * (a ConfigData row of that CONFIG_ID in the collection): payload_count, payload_published_count
     * and payload_associated_count, 0 when unknown.
     */
    public JSONObject getPayloadCount(int configId, int payloadId, int osPlatform) {
        SelectQuery query = getPolicyQueryType(configId, osPlatform);
        query.addJoin(new Join("ProfileToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), payloadId, QueryConstants.EQUAL)));
        JSONObject counts = new JSONObject();
        counts.put("payload_count", countOf(query, profilecount));
        counts.put("payload_published_count", countOf(query, profilepublishedcount));
        counts.put("payload_associated_count", countOf(query, profileassociatedcount));
        return counts;
    }

    private int countOf(SelectQuery query, String alias) {
        Object value = getValue(query, alias);
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** Bookmark configurations, their bookmarks and the configurations that show the bookmark bar. */
    public JSONObject addManagedBookmarkDetails() {
        JSONObject details = new JSONObject();
        details.put("bookmark_configurations", DBUtil.getRecordCount("BookmarkConfigurations", "CONFIG_DATA_ITEM_ID", null));
        details.put("bookmarks", DBUtil.getRecordCount("BookmarkDetails", "BOOKMARK_ID", null));
        details.put("bookmark_bar_enabled", DBUtil.getRecordCount("BookmarkGlobalSettings", "CONFIG_DATA_ITEM_ID",
                new Criteria(Column.getColumn("BookmarkGlobalSettings", "BOOKMARK_BAR_ENABLED"), true, QueryConstants.EQUAL)));
        return details;
    }

    /** The web-domain CSV imports still recorded (csv_status_<file id> in BSPParamsToCustRel), counted by status. */
    public JSONObject csvImportDetails() throws Exception {
        return countsBy("BSPParamsToCustRel", "PARAM_NAME", "PARAM_VALUE", "csv_status_");
    }

    /** The logins holding each BSP role. */
    public JSONObject uacRoleDetails() throws Exception {
        return countsBy("AaaLoginRole", "ROLE_NAME", "ROLE_NAME", "BSP");
    }

    private static JSONObject countsBy(String table, String nameColumn, String groupColumn, String namePrefix) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        Column group = Column.getColumn(table, groupColumn);
        query.addSelectColumn(group);
        query.addSelectColumn(Column.getColumn(table, nameColumn).count());
        query.setCriteria(new Criteria(Column.getColumn(table, nameColumn), namePrefix, QueryConstants.STARTS_WITH));
        query.setGroupByClause(new GroupByClause(Arrays.asList(group)));
        JSONObject counts = new JSONObject();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, connection);
            while (ds.next()) {
                counts.put(String.valueOf(ds.getValue(1)), ds.getValue(2));
            }
        }
        return counts;
    }

    /** The interval, in seconds, of the inventory scan schedule. */
    public SelectQuery addScanFrequency() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
        query.addSelectColumn(Column.getColumn("Schedule", "INTERVAL_SECONDS"));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BMPInvScanSchedule", QueryConstants.EQUAL));
        return query;
    }

    /** One row: the BSP component's devices per installation state (view ManagedResourceBspSummary). */
    public SelectQuery getManagedResourceCountQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedResourceBspSummary"));
        query.addSelectColumn(Column.getColumn("ManagedResourceBspSummary", "*"));
        return query;
    }

    /** The customers that have the parameter set to true, under the alias. */
    public SelectQuery getValueFromBSPPARAMSTOCUSTREL(String paramName, String alias) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BSPParamsToCustRel"));
        query.addSelectColumn(count("BSPParamsToCustRel", "CUSTOMER_ID", alias));
        query.setCriteria(new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), paramName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_VALUE"), "true", QueryConstants.EQUAL, false)));
        return query;
    }

    private static Criteria profilesOf(Object configIds) {
        return new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), configIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), false, QueryConstants.EQUAL));
    }

    private static Column profileCount(String table, String alias) {
        Column column = Column.getColumn(table, "PROFILE_ID").distinct().count();
        column.setColumnAlias(alias);
        return column;
    }

    private static Column count(String table, String column, String alias) {
        Column count = Column.getColumn(table, column).count();
        count.setColumnAlias(alias);
        return count;
    }
}
