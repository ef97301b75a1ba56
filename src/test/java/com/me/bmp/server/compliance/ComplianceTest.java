/*
 * Tests compliance profiles through the REST endpoints, and the processing of inventory reports
 * that produces compliance results. report() enqueues JSON on the bmp-inventory queue and then
 * waits for scheduler tasks, so the database checks that follow see the processed report. Profile
 * tests cover creation, listing, modification, trash, and refusal of the predefined types. Report
 * tests check the stored plugins, browser plugin status, web domains and downloads. They also
 * check the per-rule compliance flags and the device counts that the summary endpoints derive from
 * them.
 */
package com.me.bmp.server.compliance;

import static com.me.bmp.TestHost.http;
import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestHost;
import com.me.bmp.TestHost.Reply;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ComplianceTest {

    private static JSONObject ok(Reply reply) {
        assertEquals(200, reply.status(), reply.body());
        return new JSONObject(reply.body());
    }

    /**
     * Looks in the serialised array text for the exact pair "profile_id":"<id>". This works
     * because ids are serialised as strings and JSONArray.toString writes no spaces.
     */
    private static boolean lists(String path, String id) {
        return ok(http("GET", path, null)).getJSONArray("profiles").toString().contains("\"profile_id\":\"" + id + "\"");
    }

    /**
     * The wait makes processing synchronous for the test. Without it, assertions could run before
     * the queued report is stored.
     */
    private static void report(String json) {
        TestHost.host().enqueue("bmp-inventory", json);
        ApiFactoryProvider.getSchedulerAPI().awaitTasks();
    }

    @Test
    void complianceProfilesAreCreatedListedReadModifiedAndTrashed() {
        // The create endpoint assigns type 64500, and rule ids come back in the order they were
        // sent.
        JSONObject created = ok(http("POST", "/compliance/profiles", "{\"profile_name\": \"audit Baseline\", \"rule_ids\": [1, 2]}"));
        String id = created.getString("profile_id");
        assertEquals("64500", created.getString("profile_type"));
        assertEquals("[1,2]", created.getJSONArray("rule_ids").toString());
        assertTrue(lists("/compliance/profiles?search=audit%20base", id));
        // Filtering with type=64501 drops the new profile even though its name matches.
        assertFalse(lists("/compliance/profiles?search=audit%20base&type=64501", id));

        // A PUT that includes rule_ids replaces the whole list, so [1,2] becomes [4].
        JSONObject modified = ok(http("PUT", "/compliance/" + id + "/profiles", "{\"profile_name\": \"audit Strict\", \"rule_ids\": [4]}"));
        assertEquals("audit Strict", modified.getString("profile_name"));
        assertEquals("[4]", modified.getJSONArray("rule_ids").toString());
        // A PUT without rule_ids keeps the existing [4], as the read below confirms.
        ok(http("PUT", "/compliance/" + id + "/profiles", "{\"profile_description\": \"no rules given\"}"));
        JSONObject read = ok(http("GET", "/compliance/" + id + "/profiles", null));
        assertEquals("no rules given", read.getString("profile_description"));
        assertEquals("[4]", read.getJSONArray("rule_ids").toString());

        assertEquals(204, http("DELETE", "/compliance/" + id + "/profiles", null).status());
        assertFalse(lists("/compliance/profiles?search=audit", id));
        // Deletion sets IS_MOVED_TO_TRASH on the row instead of removing it.
        assertEquals(true, value("SELECT IS_MOVED_TO_TRASH FROM Profile WHERE PROFILE_ID = ?", Long.valueOf(id)));
    }

    @Test
    void predefinedProfilesAreRefused() {
        // Both PUT and DELETE on profiles of types 64501 and 64502 must answer 400 with IAM0003.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, CUSTOMER_ID, IS_MOVED_TO_TRASH) VALUES (80020, 'audit STIG', 64501, 1, FALSE), (80021, 'audit CIS', 64502, 1, FALSE)");
        for (String id : new String[]{"80020", "80021"}) {
            Reply modify = http("PUT", "/compliance/" + id + "/profiles", "{\"profile_name\": \"changed\", \"rule_ids\": [1]}");
            Reply delete = http("DELETE", "/compliance/" + id + "/profiles", null);
            for (Reply reply : new Reply[]{modify, delete}) {
                assertEquals(400, reply.status(), reply.body());
                assertEquals("IAM0003", new JSONObject(reply.body()).getString("error_code"));
            }
        }
        // Both rows are unchanged after the refused calls.
        assertEquals("audit STIG", value("SELECT PROFILE_NAME FROM Profile WHERE PROFILE_ID = 80020"));
        assertEquals(false, value("SELECT IS_MOVED_TO_TRASH FROM Profile WHERE PROFILE_ID = 80021"));
    }

    @Test
    void inventoryResponsesAreStoredAndSummarised() {
        // A separate customer with its own login, which is switched in later so the summary
        // endpoints see only these two devices.
        sql("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (80000, 'audit')");
        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, CUSTOMER_ID) VALUES (80000, 1, 'audit', 80000)");
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (80001, 'pc1', 1, 80000), (80002, 'pc2', 1, 80000)");
        // 80011 is trashed, so its rule 7 belongs to no live profile of this customer.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, CUSTOMER_ID, IS_MOVED_TO_TRASH) VALUES (80010, 'audit Profile', 64500, 80000, FALSE), (80011, 'audit Trashed', 64500, 80000, TRUE)");
        sql("INSERT INTO ComplianceProfileToRules (PROFILE_ID, RULE_ID) VALUES (80010, 1), (80010, 2), (80010, 4), (80011, 7)");
        // pc1 reports settings and a plugin for browser 1, a history visit and a download, and
        // browser 3 with empty settings.
        report("{\"resource_id\": 80001, \"browsers\": [{\"browser_id\": 1, \"settings\": {\"SafeBrowsingProtectionLevel\": 1, \"BlockThirdPartyCookies\": true},"
                + " \"plugins\": [{\"name\": \"audit Blocker\", \"version\": \"2.1\", \"status\": 1}]}, {\"browser_id\": 3, \"settings\": {}}],"
                + " \"history\": [{\"url\": \"https://audit.example.com/a\", \"visited_time\": 1700000000000}],"
                + " \"downloads\": [{\"url\": \"https://audit.example.com/f.zip\", \"referrer_url\": \"https://audit.example.com/a\", \"file_name\": \"f.zip\", \"start_time\": 1700000000000, \"end_time\": 1700000005000}]}");
        // pc2 sends its setting values as strings. Per the comments below, "true" still satisfies
        // rule 4.
        report("{\"resource_id\": 80002, \"browsers\": [{\"browser_id\": 1, \"settings\": {\"SafeBrowsingProtectionLevel\": \"0\"}},"
                + " {\"browser_id\": 2, \"settings\": {\"SmartScreenEnabled\": \"true\"}}]}");

        // The plugin name is reached through PluginDetails and PluginVersionGroups and is scoped
        // to the reporting device's customer, 80000.
        assertEquals("audit Blocker", value("SELECT G.PLUGIN_NAME FROM ResourceToPluginRel R JOIN PluginDetails D ON D.PLUGIN_ID = R.INSTALLED_PLUGIN_ID"
                + " JOIN PluginVersionGroups G ON G.PLUGIN_VERSION_GROUP_ID = D.PLUGIN_VERSION_GROUP_ID WHERE R.MANAGED_RESOURCE_ID = 80001 AND D.CUSTOMER_ID = 80000"));
        assertEquals(1, value("SELECT STATUS FROM ResourceToBrowserPluginRel WHERE RESOURCE_ID = 80001 AND BROWSER_ID = 1"));
        // The history URL is reduced to its host, audit.example.com, which is stored as a site of
        // type 64004.
        assertEquals("audit.example.com", value("SELECT W.WEBDOMAIN_NAME FROM ResourceToWebDomains R JOIN WebDomainDetails D ON D.WEB_DOMAIN_DETAILS_ID = R.WEB_DOMAIN_ID"
                + " JOIN WebDomains W ON W.WEB_DOMAIN_ID = D.WEB_DOMAIN_ID JOIN Sites S ON S.SITE_ID = W.WEB_DOMAIN_ID AND S.SITE_TYPE = 64004 WHERE R.RESOURCE_ID = 80001"));
        // The download's referrer URL is stored as a WebDomainDetails row that DownloadsInfo links
        // to.
        assertEquals("https://audit.example.com/a", value("SELECT D.URL FROM DownloadsInfo I JOIN WebDomainDetails D ON D.WEB_DOMAIN_DETAILS_ID = I.REFERRER_URL_ID"
                + " JOIN FileInfo F ON F.FILE_ID = I.FILE_ID WHERE I.RESOURCE_ID = 80001 AND F.FILE_NAME = 'f.zip'"));

        // Switches the current login to the audit customer. The finally restores login 1 even when
        // an assertion fails.
        System.setProperty("bmp.login.id", "80000");
        try {
            JSONArray rules = ok(http("GET", "/compliance/80010/rules", null)).getJSONArray("compliance");
            // Profile 80010 has rules 1, 2 and 4, and the trashed profile's rule 7 is not
            // included.
            assertEquals(3, rules.length());
            assertEquals("SmartScreenEnabled", rules.getJSONObject(2).getString("setting_name"));
            assertEquals(8, ok(http("GET", "/compliance/rules", null)).getJSONArray("compliance").length());
            // pc1 meets both Chrome rules and has no Edge; pc2 fails both Chrome rules.
            JSONObject network = ok(http("GET", "/compliance", null));
            assertEquals("1", network.getString("compliant_devices"));
            assertEquals("1", network.getString("non_compliant_devices"));
            // The summary for profile 80010 equals the network-wide summary, since it is this
            // customer's only live profile.
            assertEquals(network.toString(), ok(http("GET", "/compliance/80010", null)).toString());
            JSONArray categories = ok(http("GET", "/compliance/80010/category", null)).getJSONArray("categories");
            // Security: pc1 meets rule 1; pc2 fails rule 1 but meets the Edge rule 4.
            assertEquals("Security", categories.getJSONObject(0).getString("category"));
            assertEquals("1", categories.getJSONObject(0).getString("compliant_devices"));
            // Both devices count toward the Security total, but only pc1 counts as compliant.
            assertEquals("2", categories.getJSONObject(0).getString("total_devices"));
            // With browser_id=2 only rule 4 remains. pc2 is compliant, while pc1 reported no such
            // browser and appears in neither count.
            JSONArray edge = ok(http("GET", "/compliance/80010/rules/summary?browser_id=2", null)).getJSONArray("rules");
            assertEquals(1, edge.length());
            assertEquals("4", edge.getJSONObject(0).getString("rule_id"));
            assertEquals("1", edge.getJSONObject(0).getString("compliant_devices"));
            assertEquals("0", edge.getJSONObject(0).getString("non_compliant_devices"));
        } finally {
            System.setProperty("bmp.login.id", "1");
        }
    }

    @Test
    void aNewReportReplacesTheDevicesBrowsersAndPlugins() {
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (80101, 'pc3', 1, 80100), (80102, 'pc4', 1, 80100)");
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, CUSTOMER_ID, IS_MOVED_TO_TRASH) VALUES (80110, 'audit Cookies', 64500, 80100, FALSE)");
        sql("INSERT INTO ComplianceProfileToRules (PROFILE_ID, RULE_ID) VALUES (80110, 2)");
        // Both devices report the same plugin, so its installed count starts at 2. The visit
        // template lets each report carry its own visited_time.
        String plugin = "\"plugins\": [{\"name\": \"audit Reader\", \"version\": \"1.0\"}]";
        String visit = "\"history\": [{\"url\": \"https://audit.example.org/x\", \"visited_time\": %d}]";
        report("{\"resource_id\": 80101, \"browsers\": [{\"browser_id\": 1, \"settings\": {\"BlockThirdPartyCookies\": \"true\"}, " + plugin + "}], " + String.format(visit, 1) + "}");
        report("{\"resource_id\": 80102, \"browsers\": [{\"browser_id\": 1, " + plugin + "}]}");
        String installed = "SELECT D.INSTALLED_COUNT FROM PluginDetails D JOIN PluginVersionGroups G ON G.PLUGIN_VERSION_GROUP_ID = D.PLUGIN_VERSION_GROUP_ID"
                + " WHERE G.PLUGIN_NAME = 'audit Reader' AND D.CUSTOMER_ID = 80100";
        String compliant = "SELECT IS_COMPLIANT FROM ResourceComplianceStatus WHERE RESOURCE_ID = ? AND RULE_ID = 2";
        assertEquals(2, value(installed));
        // 80101 sends BlockThirdPartyCookies "true" and meets rule 2, while 80102 sends no
        // settings and fails it.
        assertEquals(true, value(compliant, 80101L));
        assertEquals(false, value(compliant, 80102L));

        // The second report from 80101 leaves out the plugin and flips the setting to "false", and
        // it replaces the earlier data instead of adding to it.
        report("{\"resource_id\": 80101, \"browsers\": [{\"browser_id\": 1, \"settings\": {\"BlockThirdPartyCookies\": \"false\"}}], " + String.format(visit, 2) + "}");
        // The installed count drops from 2 to 1 because 80101 no longer lists the plugin.
        assertEquals(1, value(installed));
        assertEquals(false, value(compliant, 80101L));
        // 80101 still has one domain row, whose UPDATED_TIME now holds the new visited_time of 2.
        assertEquals(1L, value("SELECT COUNT(*) FROM ResourceToWebDomains WHERE RESOURCE_ID = 80101"));
        assertEquals(2L, value("SELECT UPDATED_TIME FROM ResourceToWebDomains WHERE RESOURCE_ID = 80101"));
    }
}
