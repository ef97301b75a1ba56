package com.me.bmp.server.metracker;

import static com.me.bmp.TestHost.host;
import static com.me.bmp.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UsageTrackersTest {

    private static Properties track(String tracker) {
        return host().track().get(tracker);
    }

    private static JSONObject json(Properties properties, String key) {
        return new JSONObject(properties.getProperty(key));
    }

    private static void write(String path, String text) throws IOException {
        Path file = Paths.get(System.getProperty("server.home"), path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void commonTrackerReportsTheHostsFilesAndTables() throws IOException {
        String common = "com.me.bmp.server.metracker.common.MEBMPCommonTrackerImpl";
        Properties absent = track(common);
        assertEquals("", json(absent, "ProductDetails").getString("OS_Name"));
        assertEquals("-", json(absent, "Server_Details").getString("64bitArchMigration"));
        assertEquals("---", json(absent, "PPM_Details").getString("AMSExpiryStatusForPPM"));

        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        write("conf/install.conf", "lang=fr_FR\nlc=7\nll=admin\nit=1700000000000\n");
        write("logs/systemlog.txt", "Build=1\nOS : Windows Server 2019\nOS=Linux\n");
        write("dcarchmigration/dcarchmigrationinfo.props", "64bitTo32bit=110001\n");
        write("conf/amsexpiry.props", "AMSExpiredPPMCount=3\n");
        sql("MERGE INTO METrackParams (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('Last_Active_Login_Time', '1700000001000'), ('DBSizeInMB', '42'), ('ONCE_MANAGED', 'true')");
        sql("INSERT INTO DCServerBuildHistory VALUES (110001, ?), (110002, ?)", now - 60 * day, now - 10 * day);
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
        assertEquals("12", ad.getString("Managed_Computers"));
        assertEquals("1", ad.getString("added_ad_domains"));
        assertEquals("1", ad.getString("added_wg_domains"));
        assertEquals("2", ad.getString("Managed_Domains"));
        assertEquals("true", ad.getString("is_managed"));

        JSONObject db = json(present, "DataBase_Details");
        assertEquals("mssql-h2", db.getString("DBMigrationDtls"));
        assertEquals(42, db.getInt("DBSizeInMB"));
        assertEquals(2, db.getInt("TotalDBLock"));
        assertEquals(1, db.getInt("DBLockInLastMonth"));
        assertEquals(now - day, db.getLong("DBLockLastDetectedTime"));
        assertEquals(900, db.getInt("MaxDBLockedTimeinms"));
        assertEquals(1, json(present, "DBLocksBuildwise").getInt("110002"));
        assertEquals(1, json(present, "DBLocksBuildwise").getInt("110001"));

        JSONObject product = json(present, "ProductDetails");
        assertEquals(" Windows Server 2019", product.getString("OS_Name"));
        assertEquals("10001", product.getString("Build_Number"));
        assertEquals("Free", product.getString("Product_Mode"));
        assertEquals("110001", product.getString("Install_Build_Num"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), product.getString("Installation_Time"));
        assertEquals("R-110001", json(present, "Server_Details").getString("64bitArchMigration"));
        assertEquals("PPM Upgrade Denied", json(present, "PPM_Details").getString("AMSExpiryStatusForPPM"));
        assertEquals("3", json(present, "PPM_Details").getString("AMSExpiredPPMCount"));
        assertEquals("3", json(present, "HPROF_Details").getString("Hprof_Count"));
        assertEquals(now - 10 * day, json(present, "PPM_Installation_Details").getLong("PPM_Installed_Date_In_Long"));
        assertEquals("No issues found", json(present, "Debug_Details").getString("LatestDebugLogUploadStatus"));
        assertEquals("1700000002000", present.getProperty("FlashUpdsLastChkdAt"));
    }
}
