/*
 * Checks two usage trackers the test host runs. The inventory tracker counts profiles, payloads,
 * device component states and settings, and the common tracker reports install, login, database,
 * domain and server details. track runs a tracker by class name and returns its Properties, whose
 * values are plain strings or JSON text. Inventory figures are compared as deltas between a copy
 * taken before seeding and one taken after, so rows already present don't change the result. The
 * common tracker is read once before its files and rows exist, to check its placeholder values,
 * and once after.
 */
package com.me.bmp.server.metracker;

import static com.me.bmp.TestHost.host;
import static com.me.bmp.TestHost.http;
import static com.me.bmp.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import com.me.bmp.TestHost;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UsageTrackersTest {

    /**
     * The inventory tracker's class name, the key under which host().track() returns its output.
     */
    private static final String INVENTORY = "com.me.bmp.server.addons.metracker.MEBMPInvTrackerImpl";

    private static Properties track(String tracker) throws Exception {
        return host().track().get(tracker);
    }

    private static JSONObject json(Properties properties, String key) {
        // The property holds JSON text, parsed fresh on each call.
        return new JSONObject(properties.getProperty(key));
    }

    private static void write(String path, String text) throws IOException {
        // Paths resolve under the server.home system property, and parent folders are created so
        // conf, logs and the others need not exist.
        Path file = Paths.get(System.getProperty("server.home"), path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A copy of the inventory tracker's properties: its instance keeps and refills the same JSON objects. */
    private static JSONObject inventory() throws Exception {
        JSONObject copy = new JSONObject();
        // JSON values are copied by reparsing their text, while plain values such as invTrackError
        // are kept as they are.
        track(INVENTORY).forEach((key, value) -> copy.put((String) key, value instanceof JSONObject ? new JSONObject(value.toString()) : value));
        return copy;
    }

    private static int delta(JSONObject before, JSONObject after, String key, String name) {
        // optInt gives 0 for a name the tracker has not reported yet, so a counter first seen
        // after seeding counts from zero. The key itself must be present in both snapshots, or
        // getJSONObject throws.
        return after.getJSONObject(key).optInt(name) - before.getJSONObject(key).optInt(name);
    }

    private static String created(String path, String body, String idKey) {
        TestHost.Reply reply = http("POST", path, body);
        // The reply body is the assertion message, so a failed create shows the server's answer.
        assertEquals(200, reply.status(), reply.body());
        return new JSONObject(reply.body()).getString(idKey);
    }

    private static void noContent(String method, String path, String body) {
        assertEquals(204, http(method, path, body).status());
    }

    /** Managed computers of customer 1: Windows ones (OS_PLATFORM 1) and Mac ones (2). */
    private static void computers(int osPlatform, long... ids) {
        for (long id : ids) {
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'tracker pc', 1, 1)", id);
            sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, ?)", id, osPlatform);
            // Each computer is managed with INSTALLATION_STATUS 22 in this table, separate from
            // the ManagedResourceBsp states set in the first test.
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (?, 61, 22)", id);
        }
    }

    /** A device's recent-profile row, as the profile distribution writes it. */
    private static void associate(long resourceId, long profileId, boolean markedForDelete) {
        // The collection id is left NULL, so these rows carry only resource, profile and the
        // delete mark.
        sql("INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (?, ?, NULL, ?)", resourceId, profileId, markedForDelete);
    }

    @Test
    void inventoryTrackerCountsProfilesPayloadsAndComponentStates() throws Exception {
        // Taken before any insert so every expected number below is a delta.
        JSONObject before = inventory();
        computers(1, 110011, 110012, 110013, 110014, 110015, 110016);
        String addOn = created("/manage_addons", "{\"profile_name\": \"tracker addon\", \"platform_type\": 1}", "manage_addon_id");
        // A second add-on is left unpublished, so the total rises by 2 while published and
        // associated rise by 1.
        created("/manage_addons", "{\"profile_name\": \"tracker draft\", \"platform_type\": 1}", "manage_addon_id");
        noContent("POST", "/manage_addons/" + addOn + "/publish", null);
        noContent("POST", "/manage_addons/" + addOn + "/devices", "{\"device_ids\": [110011]}");
        // Two routers: edge+chrome gives two payloads for two browsers and edge+edge two payloads
        // for one browser. Both count as multi-payload, and one each as multi-destination and
        // same-destination.
        for (String browsers : new String[]{"edge chrome", "edge edge"}) {
            String router = created("/browser_router", "{\"profile_name\": \"tracker router\", \"platform_type\": 1}", "browser_router_id");
            for (String browser : browsers.split(" ")) {
                created("/browser_router/" + router + "/router_payloads", "{\"url\": \"intranet\", \"browser\": \"" + browser + "\"}", "router_payload_id");
            }
            noContent("POST", "/browser_router/" + router + "/publish", null);
        }
        // A Chrome customization published with the sign-in payload (64007) that force-installs the BSP extension.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE, CUSTOMER_ID) VALUES (110100, 'tracker chrome', 64001, 1, 1)");
        sql("INSERT INTO ProfilePayload (PROFILE_ID, PAYLOAD_DATA) VALUES (110100, '{\"ExtensionInstallForcelist\": [\"mhkgegcmcapcgmnnloigolapjkajgfmd\"]}')");
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, CUSTOMER_ID) VALUES (110101, 'tracker chrome v1', 1)");
        sql("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID, PROFILE_VERSION) VALUES (110101, 110100, 1)");
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, LABEL) VALUES (110102, 64007, 'sign-in')");
        sql("INSERT INTO CfgDataToCollection (COLLECTION_ID, CONFIG_DATA_ID, ORDER_OF_EXECUTION) VALUES (110101, 110102, 1)");
        associate(110012, 110100, false);
        // Devices 110012 and 110013 share status 22, and component_installed rises by 2. The four
        // other statuses, one device each, each raise one of the other four states by 1.
        sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (110011, 61, 21), (110012, 61, 22), (110013, 61, 22), (110014, 61, 23), (110015, 61, 24), (110016, 61, 25)");
        sql("INSERT INTO BookmarkConfigurations (CONFIG_DATA_ITEM_ID) VALUES (110103)");
        // Two bookmark rows under one config item give bookmarks 2, and the settings row enabling
        // the bar gives 1.
        sql("INSERT INTO BookmarkDetails (CONFIG_DATA_ITEM_ID, BOOKMARK_NAME) VALUES (110103, 'a'), (110103, 'b')");
        sql("INSERT INTO BookmarkGlobalSettings (CONFIG_DATA_ITEM_ID, BOOKMARK_BAR_ENABLED) VALUES (110103, TRUE)");
        sql("INSERT INTO AaaLoginRole (LOGIN_ID, ROLE_NAME) VALUES (110001, 'BSPCompliance_Read')");
        // The csv status param name carries the customer id 110001, and its value in_progress is
        // what is counted. enable_sqlite true counts as Enabled_Sqlite.
        sql("INSERT INTO BSPParamsToCustRel (PARAM_NAME, PARAM_VALUE, CUSTOMER_ID) VALUES ('csv_status_110001', 'in_progress', 110001), ('enable_sqlite', 'true', 110001)");

        JSONObject after = inventory();
        assertEquals("false", after.getString("invTrackError"));
        assertEquals("86400", after.getString("inv_scan_frequency"));
        assertEquals(2, delta(before, after, "Total_Profile_Count", "AddOnPolicy"));
        assertEquals(1, delta(before, after, "Published_Profile_Count", "AddOnPolicy"));
        assertEquals(1, delta(before, after, "Associated_Profile_Count", "AddOnPolicy"));
        assertEquals(2, delta(before, after, "Published_Profile_Count", "BrowserRouter"));
        assertEquals(2, delta(before, after, "BrowserRouter", "BR_Multiple_Payload_Profiles"));
        assertEquals(1, delta(before, after, "BrowserRouter", "BR_With_Multiple_Destination_Browser"));
        assertEquals(1, delta(before, after, "BrowserRouter", "BR_Multiple_Payload_Same_Dest_Browser"));
        assertEquals(1, delta(before, after, "Associated_Profile_Count", "ChromeBrowserCustomization"));
        // The forced extension on the associated Chrome customization counts once for the BSP
        // extension and not for Ulaa.
        assertEquals(1, delta(before, after, "Associated_Profile_Count", "BSPExtensionAssociatedCount"));
        assertEquals(0, delta(before, after, "Associated_Profile_Count", "BSPUlaaExtensionAssociatedCount"));
        for (String count : new String[]{"Total_Payload_Count", "Published_Payload_Count", "Associated_Payload_Count"}) {
            assertEquals(1, delta(before, after, count, "Chrome_Sign_In_Payload"));
        }
        assertEquals(2, delta(before, after, "agent_installation_split", "component_installed"));
        for (String state : new String[]{"component_yet_to_install", "component_installation_failed", "component_uninstalled", "component_not_registered"}) {
            assertEquals(1, delta(before, after, "agent_installation_split", state));
        }
        assertEquals(2, delta(before, after, "ManagedBookmarks", "bookmarks"));
        assertEquals(1, delta(before, after, "ManagedBookmarks", "bookmark_bar_enabled"));
        assertEquals(1, delta(before, after, "Role_Details", "BSPCompliance_Read"));
        assertEquals(1, delta(before, after, "BulkSiteCsvImport", "in_progress"));
        assertEquals(1, delta(before, after, "General_Settings", "Enabled_Sqlite"));

        // A run in which a collector fails reports the error; the next good run does not.
        sql("ALTER TABLE AaaLoginRole RENAME TO AaaLoginRoleOff");
        try {
            assertEquals("true", inventory().getString("invTrackError"));
        } finally {
            sql("ALTER TABLE AaaLoginRoleOff RENAME TO AaaLoginRole");
        }
        assertEquals("false", inventory().getString("invTrackError"));
    }

    @Test
    void associatedCountsLeaveOutTrashAndRemovalsAndSplitByDeviceOS() throws Exception {
        JSONObject before = inventory();
        computers(1, 110021);
        computers(2, 110022);
        // Four WebFilter profiles with one in the trash: the total rises by 3, so trashed profiles
        // are left out.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_TYPE, PLATFORM_TYPE, IS_MOVED_TO_TRASH) VALUES (110200, 64950, 1, FALSE), (110201, 64950, 2, FALSE), (110202, 64950, 2, TRUE), (110203, 64950, 2, FALSE)");
        associate(110021, 110200, false);
        // Of Mac device 110022's three rows, 110201 is marked for delete and 110202 is trashed,
        // leaving only 110203 for MacWebFilter. Windows device 110021's single row counts as
        // WebFilter.
        associate(110022, 110201, true);
        associate(110022, 110202, false);
        associate(110022, 110203, false);

        JSONObject after = inventory();
        assertEquals(3, delta(before, after, "Total_Profile_Count", "WebFilter"));
        assertEquals(1, delta(before, after, "Associated_Profile_Count", "WebFilter"));
        assertEquals(1, delta(before, after, "Associated_Profile_Count", "MacWebFilter"));
    }

    @Test
    void commonTrackerReportsTheHostsFilesAndTables() throws Exception {
        String common = "com.me.bmp.server.metracker.common.MEBMPCommonTrackerImpl";
        Properties absent = track(common);
        // Before any file or row exists, the tracker reports an empty OS name, with - and --- as
        // placeholders.
        assertEquals("", json(absent, "ProductDetails").getString("OS_Name"));
        assertEquals("-", json(absent, "Server_Details").getString("64bitArchMigration"));
        assertEquals("---", json(absent, "PPM_Details").getString("AMSExpiryStatusForPPM"));

        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        // lang, lc, ll and it supply Language, Login_Count, Last_Login and Installation_Time
        // checked below.
        write("conf/install.conf", "lang=fr_FR\nlc=7\nll=admin\nit=1700000000000\n");
        write("logs/systemlog.txt", "Build=1\nOS : Windows Server 2019\nOS=Linux\n");
        write("dcarchmigration/dcarchmigrationinfo.props", "64bitTo32bit=110001\n");
        write("conf/amsexpiry.props", "AMSExpiredPPMCount=3\n");
        // H2's MERGE ... KEY upserts by PARAM_NAME, so a row already present is updated instead of
        // causing a key error.
        sql("MERGE INTO METrackParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('Last_Active_Login_Time', '1700000001000'), ('DBSizeInMB', '42'), ('ONCE_MANAGED', 'true')");
        // Build 110001 is dated sixty days ago and 110002 ten days ago, and the later date is
        // expected as the PPM installed date.
        sql("INSERT INTO DCServerBuildHistory VALUES (110001, ?), (110002, ?)", now - 60 * day, now - 10 * day);
        // Locks at forty days and one day ago: both count toward TotalDBLock 2, only the second
        // falls in the last month, and 900 is the larger max time.
        sql("INSERT INTO DbLockInfo (CREATED_TIME, LOCKED_QUERY_MAX_TIME, NO_OF_QUERIES_LOCKED, THREADS_BLOCKED) VALUES (?, 900, 4, 2), (?, 300, 6, 1)", now - 40 * day, now - day);
        sql("INSERT INTO ServerDebuggingFileSummary VALUES (110001, 1, 2), (110002, 1, 1), (110002, 2, 5)");
        sql("INSERT INTO ServerParams (PARAM_NAME, PARAM_VALUE) VALUES ('dbmigration', 'old'), ('dbmigration', 'mssql-h2'), ('DebugLogAutoUpload', 'true')");
        sql("MERGE INTO UpdatesParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('updatesLastModifiedAt', '1700000002000')");
        sql("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('SoMSummary', 'adc-1|env-ad|mc-12')");
        sql("INSERT INTO Resource (RESOURCE_ID) VALUES (110101), (110102), (110103)");
        sql("INSERT INTO ManagedDomain VALUES (110101, TRUE, TRUE), (110102, TRUE, FALSE), (110103, FALSE, TRUE)");
        sql("INSERT INTO Computer VALUES (110101, 1, 'Windows 10 Pro'), (110102, 1, 'Windows Server 2019')");
        sql("INSERT INTO ManagedComputer VALUES (110101, 62, 22), (110102, 61, 29)");

        Properties present = track(common);
        assertEquals("fr_FR", present.getProperty("Language"));
        JSONObject login = json(present, "LoginDetails");
        assertEquals("7", login.getString("Login_Count"));
        assertEquals("admin", login.getString("Last_Login"));
        assertEquals("1700000001000", login.getString("Last_Active_Login_Time"));

        JSONObject ad = json(present, "AD_Details");
        assertEquals("true", ad.getString("isADinstallation"));
        // mc-12 in SoMSummary is reported as Managed_Computers 12.
        assertEquals("12", ad.getString("Managed_Computers"));
        assertEquals("1", ad.getString("added_ad_domains"));
        assertEquals("1", ad.getString("added_wg_domains"));
        // Three domain rows give two managed domains, one AD and one workgroup.
        assertEquals("2", ad.getString("Managed_Domains"));
        assertEquals("true", ad.getString("is_managed"));

        JSONObject db = json(present, "DataBase_Details");
        // Of the two dbmigration rows, the test expects the second one inserted.
        assertEquals("mssql-h2", db.getString("DBMigrationDtls"));
        assertEquals(42, db.getInt("DBSizeInMB"));
        assertEquals(2, db.getInt("TotalDBLock"));
        assertEquals(1, db.getInt("DBLockInLastMonth"));
        assertEquals(now - day, db.getLong("DBLockLastDetectedTime"));
        assertEquals(900, db.getInt("MaxDBLockedTimeinms"));
        // The data places one lock in each build's span: the lock 40 days ago falls after 110001
        // (60 days) and before 110002 (10 days), and the one a day ago after 110002, so each build
        // counts 1.
        assertEquals(1, json(present, "DBLocksBuildwise").getInt("110002"));
        assertEquals(1, json(present, "DBLocksBuildwise").getInt("110001"));

        JSONObject product = json(present, "ProductDetails");
        assertEquals("Windows Server 2019", product.getString("OS_Name"));
        assertEquals("10001", product.getString("Build_Number"));
        assertEquals("Free", product.getString("Product_Mode"));
        assertEquals("110001", product.getString("Install_Build_Num"));
        // Installation_Time is the it value formatted in the JVM's default time zone, so the
        // expected value uses the same pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), product.getString("Installation_Time"));
        // The 64bitTo32bit entry of the migration props gives R-110001.
        assertEquals("R-110001", json(present, "Server_Details").getString("64bitArchMigration"));
        // An expired PPM count of 3 yields the denied status and is echoed as AMSExpiredPPMCount.
        assertEquals("PPM Upgrade Denied", json(present, "PPM_Details").getString("AMSExpiryStatusForPPM"));
        assertEquals("3", json(present, "PPM_Details").getString("AMSExpiredPPMCount"));
        assertEquals("3", json(present, "HPROF_Details").getString("Hprof_Count"));
        assertEquals(now - 10 * day, json(present, "PPM_Installation_Details").getLong("PPM_Installed_Date_In_Long"));
        assertEquals("No issues found", json(present, "Debug_Details").getString("LatestDebugLogUploadStatus"));
        // Comes from updatesLastModifiedAt in UpdatesParams and is reported as a plain property,
        // not JSON.
        assertEquals("1700000002000", present.getProperty("FlashUpdsLastChkdAt"));
    }
}
