/*
 * Exercises three server pieces against the shared test host: the download-history cleanup task
 * under a 30-day period, role-based scoping of devices and groups for admin and non-admin logins,
 * and the response filter that reshapes server JSON for API users. Each test seeds rows in its own
 * id range (5000s, 6000s), so the tests can share one in-memory database.
 */
package com.me.bmp.server;

import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.TestHost;
import com.me.bmp.server.api.common.filter.BSPRestResponseFilter;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.scheduler.task.cleanup.BSPDownloadHistoryCleanTask;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CleanupScopeAndResponseFilterTest {

    /**
     * One day in milliseconds. The long literal keeps products such as 40 * DAY in long
     * arithmetic, where int would overflow.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void downloadHistoryCleanupRemovesOnlyOldUnreferencedRows() {
        TestHost.host();
        // 40 days old is past the 30-day period set below and 1 day is within it, so each table
        // gets one row that should go and one that should stay.
        long old = System.currentTimeMillis() - 40 * DAY;
        long recent = System.currentTimeMillis() - DAY;
        sql("INSERT INTO ResourceToWebDomains (RESOURCE_ID, WEB_DOMAIN_ID, UPDATED_TIME) VALUES (5001, 5101, ?), (5002, 5102, ?)", old, recent);
        sql("INSERT INTO FileInfo (FILE_ID) VALUES (5201), (5202)");
        sql("INSERT INTO DownloadsInfo (DOWNLOAD_ID, FILE_ID, START_TIME, END_TIME) VALUES (5301, 5201, ?, ?), (5302, 5202, ?, ?)", old, old, recent, recent);
        // Of the two web-domain sites, only 5402 appears in a group mapping, and the assertions
        // expect 5401 deleted and 5402 kept.
        sql("INSERT INTO Sites (SITE_ID, SITE_TYPE) VALUES (5401, 64001), (5402, 64001)");
        sql("INSERT INTO WebDomains (WEB_DOMAIN_ID) VALUES (5401), (5402)");
        sql("INSERT INTO WebDomainGroupMapping (GROUP_ID, WEB_DOMAIN_ID) VALUES (5402, 5402)");
        SyMUtil.updateSyMParameter("bsp_history_deletion_period", "30");

        new BSPDownloadHistoryCleanTask().executeTask(new Properties());

        assertNull(value("SELECT RESOURCE_ID FROM ResourceToWebDomains WHERE RESOURCE_ID = 5001"));
        assertEquals(5002L, value("SELECT RESOURCE_ID FROM ResourceToWebDomains WHERE RESOURCE_ID = 5002"));
        assertNull(value("SELECT DOWNLOAD_ID FROM DownloadsInfo WHERE DOWNLOAD_ID = 5301"));
        // File 5201 is expected to go with its old download, while 5202 stays because its download
        // is recent.
        assertNull(value("SELECT FILE_ID FROM FileInfo WHERE FILE_ID = 5201"));
        assertEquals(5202L, value("SELECT FILE_ID FROM FileInfo WHERE FILE_ID = 5202"));
        assertNull(value("SELECT SITE_ID FROM Sites WHERE SITE_ID = 5401"));
        assertEquals(5402L, value("SELECT SITE_ID FROM Sites WHERE SITE_ID = 5402"));

        sql("INSERT INTO ResourceToWebDomains (RESOURCE_ID, WEB_DOMAIN_ID, UPDATED_TIME) VALUES (5003, 5103, ?)", old);
        // A non-numeric period must make the task throw NumberFormatException. The next assertion
        // then finds the old row 5003 still present, showing nothing was deleted.
        SyMUtil.updateSyMParameter("bsp_history_deletion_period", "thirty");
        assertThrows(NumberFormatException.class, () -> new BSPDownloadHistoryCleanTask().executeTask(new Properties()));
        assertEquals(5003L, value("SELECT RESOURCE_ID FROM ResourceToWebDomains WHERE RESOURCE_ID = 5003"));
    }

    @Test
    void rbcaScopesNonAdminLoginsToMappedDevicesAndOwnGroups() throws Exception {
        TestHost.host();
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (6001, 'tech')");
        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, CUSTOMER_ID) VALUES (6001, 6001, 'tech', 1)");
        sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (6001, 6101)");
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (6201, 1, 1), (6202, 1, 1), (6203, 1, 1)");
        // Group 6201 is created by login 6001 and 6202 is owned by it, while 6203 belongs to
        // neither. Under login 6001, only the first two count as in scope.
        sql("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY, OWNED_BY) VALUES (6201, 6001, 1), (6202, 1, 6001), (6203, 1, 1)");
        RBCAUtil rbca = RBCAUtil.getInstance();
        List<Long> devices = List.of(6101L, 6102L);

        // Before bmp.login.id is set, every device and group is in scope and the resource criteria
        // is the always-true (1=1).
        assertTrue(rbca.deviceIdsInScope(devices));
        assertTrue(rbca.groupIdsInScope(new ArrayList<>(List.of(6203L))));
        assertEquals(" (1=1)", rbca.getResourceCriteria());
        // Setting the property switches the scope to login 6001, which is mapped only to device
        // 6101. The finally block clears it so later tests see the default again.
        System.setProperty("bmp.login.id", "6001");
        try {
            assertFalse(rbca.deviceIdsInScope(devices));
            assertTrue(rbca.deviceIdsInScope(List.of(6101L)));
            assertTrue(rbca.groupIdsInScope(new ArrayList<>(List.of(6201L, 6202L))));
            assertFalse(rbca.groupIdsInScope(new ArrayList<>(List.of(6203L))));
            assertEquals(List.of(6101L), rbca.getEligibleDeviceIdsInScope(new ArrayList<>(devices)));

            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
            query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            rbca.getRBCAQuery(query);
            assertTrue(query.getTableList().contains(new Table("CustomGroupExtn")));
            // The join and criteria strings are spliced into raw SQL over a derived table, which
            // checks that they also work outside SelectQuery. Two of the three groups and one of
            // the two devices should remain.
            assertEquals(2L, value("SELECT COUNT(*) FROM (SELECT RESOURCE_ID AS GID FROM CustomGroup) G" + rbca.getGroupJoin("G", "GID") + " WHERE " + rbca.getGroupCriteria()));
            assertEquals(1L, value("SELECT COUNT(*) FROM (SELECT 6101 AS RID UNION SELECT 6102) R" + rbca.getResourceJoin("R", "RID") + " WHERE " + rbca.getResourceCriteria()));
        } finally {
            System.clearProperty("bmp.login.id");
        }
    }

    @Test
    void responseFilterLowerCasesKeysAndStringifiesScalars() {
        // The input mixes upper-case keys, a number, a boolean, a JSON array held as a string and
        // a nested object.
        JSONObject user = new BSPRestResponseFilter().wrapServerJSONToCaseInsensitiveUserJSON(
                new JSONObject("{\"BEAN_NAME\":\"x\",\"Count\":3,\"Ok\":true,\"Ids\":\"[1,2]\",\"Inner\":{\"Name\":\"n\"}}"));
        // The expected output has keys lower-cased at every level, BEAN_NAME dropped, the number
        // turned into the string "3", the boolean kept as true, and "[1,2]" parsed into a real
        // array. similar ignores key order.
        assertTrue(user.similar(new JSONObject("{\"ids\":[1,2],\"count\":\"3\",\"inner\":{\"name\":\"n\"},\"ok\":true}")), user.toString());
    }
}
