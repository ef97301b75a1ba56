/*
 * Seeds one set of configuration, site, domain and bookmark rows before any test runs, then reads
 * them back through BMPConfigUtil and feeds the resulting DataObjects to the DO2* builders, or
 * fills payload classes directly through their setters. Windows-style payloads are checked as JSON
 * whose PayloadType names the key that holds the settings, and Mac payloads are checked as plist
 * dictionaries. All tests share the seeded rows, so a test that changes data changes only its own
 * fetched DataObject. Logger filters capture audit and failure messages and are always removed in
 * a finally block.
 */
package com.me.bmp.server.payload;

import static com.me.bmp.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.payload.chromium.*;
import com.me.bmp.server.payload.chromium.edge.*;
import com.me.bmp.server.payload.internetexplorer.IESiteToZonePayload;
import com.me.bmp.server.payload.threatprevention.IOSThreatPreventionPayload;
import com.me.bmp.server.payload.webisolation.smartscreen.DefenderSmartScreenPayload;
import com.me.bmp.server.transform.bookmarkmanager.DO2BookmarkPayload;
import com.me.bmp.server.transform.bookmarkmanager.DO2MacBookmarkPayload;
import com.me.bmp.server.transform.chrome.*;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Configurations stored in the database, read through BMPConfigUtil, made into payloads. */
class PolicyPayloadTest {

    /**
     * Expected managed-bookmark tree, parsed by org.json, which accepts the single quotes. The
     * bookmark rows are inserted with the child Wiki first, yet the expected array lists Intranet
     * before Tools and nests Wiki under Tools.
     */
    private static final String BOOKMARKS = "[{'toplevel_name':'Corp'},{'name':'Intranet','url':'https://intranet.test'},"
            + "{'name':'Tools','children':[{'name':'Wiki','url':'https://wiki.test'}]}]";

    @BeforeAll
    static void storeConfigurations() {
        // The rows are inserted once for the whole class, so each test reads shared data and must
        // not rely on another test's changes.
        sql("INSERT INTO Configuration (CONFIG_ID, CONFIG_NAME) VALUES (30001, 'Payload configuration')");
        // Item 30011 carries full Chrome settings, 30012 carries bookmarks, 30013 ('Empty') has no
        // setting rows, and 30014 ('Grouped') has a legacy row with an empty SSL value and a link
        // to a type-64 site.
        sql("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, LABEL) VALUES (30001, 64001, 'Chrome policy'), (30002, 64003, 'Edge bookmarks'), (30003, 64001, 'Empty'), (30004, 64001, 'Grouped')");
        sql("INSERT INTO ConfigDataItem (CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID) VALUES (30011, 30001), (30012, 30002), (30013, 30003), (30014, 30004)");
        // The rows are inserted with order 2 first, and configurationLookups expects 30001 then
        // 30002 back in ORDER_OF_EXECUTION order.
        sql("INSERT INTO CfgDataToCollection (COLLECTION_ID, CONFIG_DATA_ID, ORDER_OF_EXECUTION) VALUES (30301, 30002, 2), (30301, 30001, 1)");
        // VIDEO_CAPTURE_ALLOWED is left unset here, and the content payload is expected to report
        // it as "-1".
        sql("INSERT INTO ChromeContentRestriction (CONFIG_DATA_ITEM_ID, DEFAULT_COOKIES_SETTING, AUDIO_CAPTURE_ALLOWED) VALUES (30011, 4, 1)");
        sql("INSERT INTO ChromeLegacyPolicy (CONFIG_DATA_ITEM_ID, SSL_MIN_VERSION) VALUES (30011, 'tls1.2'), (30014, '')");
        sql("INSERT INTO ChromeProxySettings (CONFIG_DATA_ITEM_ID, PROXY_BYPASS_LIST, PROXY_MODE, PROXY_SERVER) VALUES (30011, 7, 'fixed_servers', 'proxy:8080')");
        sql("INSERT INTO ChromeSecurityRestriction (CONFIG_DATA_ITEM_ID, SAFE_BROWSING_ENABLED, INCOGNITO_MODE_AVAILABILITY) VALUES (30011, 1, 2)");
        // Two rows for the same item are expected to become a two-element
        // ClearBrowsingDataOnExitList.
        sql("INSERT INTO ClearBrowsingDataOnExit (CONFIG_DATA_ITEM_ID, POLICY_KEY) VALUES (30011, 'cookies'), (30011, 'history')");
        // CONSUMER_ACCOUNT 1 is expected to add "consumer_accounts" to the linked domains a.test
        // and b.test in AllowedDomainsForApps.
        sql("INSERT INTO ChromeSigninPolicy (CONFIG_DATA_ITEM_ID, BROWSER_SIGNIN, SIGNIN_PATTERN, CONSUMER_ACCOUNT) VALUES (30011, 2, '.*@corp.test', 1)");
        // Sites 30201 and 30202 (type 64004) have domain names, while 30203 (type 64) has none and
        // is reported by its id instead.
        sql("INSERT INTO Sites (SITE_ID, SITE_TYPE) VALUES (30201, 64004), (30202, 64004), (30203, 64)");
        sql("INSERT INTO WebDomains (WEB_DOMAIN_ID, WEBDOMAIN_NAME) VALUES (30201, 'a.test'), (30202, 'b.test')");
        sql("INSERT INTO ConfigSiteRel (CONFIG_DATA_ITEM_ID, SITE_ID) VALUES (30011, 30201), (30011, 30202), (30014, 30201), (30014, 30203)");
        sql("INSERT INTO BookmarkConfigurations (CONFIG_DATA_ITEM_ID, TOPLEVEL_NAME) VALUES (30012, 'Corp')");
        sql("INSERT INTO BookmarkGlobalSettings (CONFIG_DATA_ITEM_ID, BOOKMARK_BAR_ENABLED) VALUES (30012, TRUE)");
        sql("INSERT INTO BookmarkDetails (BOOKMARK_ID, CONFIG_DATA_ITEM_ID, PARENT_BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL) VALUES "
                + "(30403, 30012, 30402, 'Wiki', 'https://wiki.test'), (30401, 30012, NULL, 'Intranet', 'https://intranet.test'), (30402, 30012, NULL, 'Tools', NULL)");
    }

    /**
     * Asserts the PayloadType first, so a builder that produces the wrong type fails with a clear
     * mismatch rather than a missing-key exception from getJSONObject.
     */
    private static JSONObject content(CommonPayload payload, String type) {
        assertEquals(type, payload.getPayloadJSON().getString("PayloadType"));
        return payload.getPayloadJSON().getJSONObject(type);
    }

    /**
     * Converts the plist value to a plain Java object so it can be compared with literals such as
     * true or "3".
     */
    private static Object plist(IOSPayload payload, String key) {
        return payload.getPayloadDict().get(key).toJavaObject();
    }

    @Test
    void configurationLookups() throws Exception {
        List configs = BMPConfigUtil.getConfigurations(30301L);
        assertEquals(2, configs.size());
        assertEquals(30001L, ((DataObject) configs.get(0)).getFirstValue("ConfigData", "CONFIG_DATA_ID"));
        assertEquals(30002L, ((DataObject) configs.get(1)).getFirstValue("ConfigData", "CONFIG_DATA_ID"));
        // An unknown collection gives an empty list, an unknown label gives null, and an unknown
        // name gives -1, but an unknown configuration id throws a SyMException with error code
        // 1001.
        assertTrue(BMPConfigUtil.getConfigurations(30399L).isEmpty());
        assertEquals("Corp", BMPConfigUtil.getConfigDataItemsDO(64003, 30012L).getFirstValue("BookmarkConfigurations", "TOPLEVEL_NAME"));
        assertEquals("Payload configuration", BMPConfigUtil.getConfigLabel(30001));
        assertEquals(30001, BMPConfigUtil.getConfigID("Payload configuration"));
        assertNull(BMPConfigUtil.getConfigLabel(30099));
        assertEquals(-1, BMPConfigUtil.getConfigID("No such configuration"));
        assertEquals(1001, assertThrows(SyMException.class, () -> BMPConfigUtil.getConfigurationDO(30999L)).getErrorCode());
    }

    @Test
    void auditLineCarriesTheSettingsThatAreSet() throws Exception {
        CommonPayload security = new DO2ChromeSecurityPayload().createPayload(BMPConfigUtil.getConfigurationDO(30001L));
        ChromiumEdgeURLSpecificContentPayload edgeUrls = new ChromiumEdgeURLSpecificContentPayload("1.0", "id", "URLs");
        // The four URL lists set to -1 are expected to stay out of the audit entry, and only the
        // cookies-session-only value 7 appears, next to "Profile Type".
        edgeUrls.setAudioCaptureAllowedUrls(-1L);
        edgeUrls.setVideoCaptureAllowedUrls(-1L);
        edgeUrls.setCookiesAllowedForUrls(-1L);
        edgeUrls.setCookiesBlockedForUrls(-1L);
        edgeUrls.setCookiesSessionOnlyForUrls(7L);
        edgeUrls.setPayloadContent();
        List<String> lines = new ArrayList<>();
        // ArrayList.add returns true, so the filter returns false: each record is captured but not
        // published.
        Logger.getLogger("SecurityOneLineLogger").setFilter(record -> !lines.add(record.getMessage()));
        JSONObject logdata = new JSONObject().put("Profile Name", "p");
        JSONObject edgeLogdata = new JSONObject();
        try {
            BMPConfigUtil.sLogPayloadSpecific("CHROME_SECURITY_POLICY", security.getPayloadJSON(), logdata, "Publish");
            BMPConfigUtil.sLogPayloadSpecific("CHROMIUM_EDGE_CONTENT_URL_POLICY", edgeUrls.getPayloadJSON(), edgeLogdata, "Publish");
        } finally {
            // The filter is cleared even if logging throws, so other tests log normally.
            Logger.getLogger("SecurityOneLineLogger").setFilter(null);
        }
        // SAFE_BROWSING_ENABLED 1 is written back into the caller's logdata as "Phishing", and no
        // Cookies key is added for this payload.
        assertEquals(1, logdata.getInt("Phishing"));
        assertFalse(logdata.has("Cookies"));
        // One line per sLogPayloadSpecific call, each formatted as "<category> | <action> |
        // <json>".
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("Browser_Security | Publish | {"));
        assertTrue(lines.get(0).contains("\"Phishing\":1"));
        assertEquals(Set.of("Profile Type", "Cookies Session only Blocked URLS"), edgeLogdata.keySet());
    }

    @Test
    void chromePayloadsCarryTheStoredSettings() throws Exception {
        DataObject dO = BMPConfigUtil.getConfigurationDO(30001L);
        CommonPayload contentPayload = new DO2ChromeContentPayload().createPayload(dO);
        // The payload UUID is the CONFIG_DATA_ITEM_ID (30011), not the CONFIG_DATA_ID.
        assertEquals(30011L, contentPayload.getPayloadJSON().getLong("PayloadUUID"));
        JSONObject chromeContent = content(contentPayload, "CHROME_ADDITIONAL_POLICY");
        // Numeric columns come out as strings, for example 4 becomes "4".
        assertEquals("4", chromeContent.get("DefaultCookiesSetting"));
        assertEquals("-1", chromeContent.get("VideoCaptureAllowed"));
        JSONObject legacy = content(new DO2ChromeLegacyPayload().createPayload(dO), "CHROME_LEGACY_POLICY");
        // The domains are compared as a set because the order of the site rows is not fixed.
        assertEquals(Set.of("a.test", "b.test"), Set.copyOf(legacy.getJSONArray("LegacySameSiteCookieBehaviorEnabledForDomainList").toList()));
        assertEquals("tls1.2", legacy.get("SSLVersionMin"));
        JSONObject proxy = content(new DO2ChromeProxyPayload().createPayload(dO), "CHROME_PROXY_POLICY");
        assertEquals("7", proxy.get("ProxyBypassList"));
        JSONObject security = content(new DO2ChromeSecurityPayload().createPayload(dO), "CHROME_SECURITY_POLICY");
        assertEquals("2", security.get("IncognitoModeAvailability"));
        assertEquals(2, security.getJSONArray("ClearBrowsingDataOnExitList").length());
        JSONObject signIn = content(new DO2ChromeSignInPayload().createPayload(dO), "CHROME_USER_SIGN_IN_POLICY");
        assertEquals("2", signIn.get("BrowserSignin"));
        assertEquals(".*@corp.test", signIn.get("RestrictSigninToPattern"));
        assertEquals(Set.of("a.test", "b.test", "consumer_accounts"), Set.of(signIn.getString("AllowedDomainsForApps").split(",")));
    }

    @Test
    void legacySiteGroupReplacesTheUrlsAndMissingRowsGiveNull() throws Exception {
        JSONObject legacy = content(new DO2ChromeLegacyPayload().createPayload(BMPConfigUtil.getConfigurationDO(30004L)), "CHROME_LEGACY_POLICY");
        // With a type-64 site linked, the list holds only that site's id as a string, and the
        // a.test domain also linked to 30014 is not included.
        assertEquals("30203", legacy.get("LegacySameSiteCookieBehaviorEnabledForDomainList"));
        // An empty SSL_MIN_VERSION leaves the key out rather than writing "".
        assertFalse(legacy.has("SSLVersionMin"));
        DataObject empty = BMPConfigUtil.getConfigurationDO(30003L);
        // Item 30013 has no setting rows, so each builder returns null instead of an empty
        // payload.
        assertNull(new DO2ChromeContentPayload().createPayload(empty));
        assertNull(new DO2ChromeLegacyPayload().createPayload(empty));
        assertNull(new DO2ChromeProxyPayload().createPayload(empty));
        assertNull(new DO2ChromeSecurityPayload().createPayload(empty));
        assertNull(new DO2ChromeSignInPayload().createPayload(empty));
        assertNull(new DO2BookmarkPayload().createPayload(empty));
        assertNull(new DO2MacBookmarkPayload().createPayload(empty));
    }

    @Test
    void aPayloadThatCannotBeBuiltLogsWhy() throws Exception {
        List<String> failures = new ArrayList<>();
        for (long configDataId : new long[]{30001L, 30002L}) {
            DataObject dO = BMPConfigUtil.getConfigurationDO(configDataId);
            // Removing the ConfigData row makes building fail. The calls are not wrapped in
            // assertThrows, so each builder must log the failure rather than throw it.
            dO.deleteRow(dO.getRow("ConfigData"));
            Logger.getLogger("BMPConfigurationLogger").setFilter(record -> !failures.add(record.getMessage()));
            try {
                new DO2ChromeContentPayload().createPayload(dO);
                new DO2ChromeLegacyPayload().createPayload(dO);
                new DO2ChromeProxyPayload().createPayload(dO);
                new DO2ChromeSecurityPayload().createPayload(dO);
                new DO2ChromeSignInPayload().createPayload(dO);
                new DO2BookmarkPayload().createPayload(dO);
            } finally {
                Logger.getLogger("BMPConfigurationLogger").setFilter(null);
            }
        }
        // Six distinct messages are expected from the twelve calls; the captured list is the
        // failure text, so a mismatch shows the messages.
        assertEquals(6, failures.stream().distinct().count(), failures.toString());
    }

    @Test
    void bookmarkPayloadsForWindowsMacAndEdge() throws Exception {
        DataObject dO = BMPConfigUtil.getConfigurationDO(30002L);
        CommonPayload windows = new DO2BookmarkPayload().createPayload(dO);
        assertEquals(30012L, windows.getPayloadJSON().getLong("PayloadUUID"));
        JSONObject chrome = content(windows, "CHROME_BOOKMARK_MANAGEMENT_PAYLOAD");
        // similar() compares structure and values, so key order inside each bookmark object does
        // not matter.
        assertTrue(new JSONArray(BOOKMARKS).similar(new JSONArray(chrome.getString("ManagedBookmarks"))));
        assertEquals("true", chrome.get("BookmarkBarEnabled"));
        ChromiumEdgeBookmarkPayload edge = new ChromiumEdgeBookmarkPayload("1.0", "edge.bookmarks", "Edge Bookmarks");
        // The Edge payload is filled from the same DataObject, and no setPayloadContent call is
        // needed before its content is read.
        edge.addManagedBookmarkContent(dO);
        JSONObject edgeContent = content(edge, "CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD");
        assertTrue(new JSONArray(BOOKMARKS).similar(new JSONArray(edgeContent.getString("EdgeManagedBookmarks"))));
        // The Mac builder returns an array of plists; the first one targets Edge and holds the
        // bookmark bar flag as a real boolean.
        IOSPayload[] mac = new DO2MacBookmarkPayload().createPayload(dO);
        assertEquals("com.microsoft.Edge", plist(mac[0], "PayloadType"));
        assertEquals(true, plist(mac[0], "BookmarkBarEnabled"));
        String xml = mac[0].getPayloadDict().toXMLPropertyList();
        assertTrue(xml.contains("<key>toplevel_name</key>") && xml.contains("<string>https://wiki.test</string>"));
    }

    @Test
    void edgeWindowsPayloads() throws Exception {
        ChromiumEdgeLegacyPayload legacy = new ChromiumEdgeLegacyPayload("1.0", "id", "Legacy");
        legacy.setSSLVersionMin("tls1.2");
        legacy.setPayloadContent();
        assertEquals("tls1.2", content(legacy, "CHROMIUM_EDGE_LEGACY_POLICY").get("EdgeSSLVersionMin"));
        ChromiumEdgeLegacyPayload unset = new ChromiumEdgeLegacyPayload("1.0", "id", "Legacy");
        // An empty SSL string leaves EdgeSSLVersionMin out of the content.
        unset.setSSLVersionMin("");
        unset.setPayloadContent();
        assertFalse(content(unset, "CHROMIUM_EDGE_LEGACY_POLICY").has("EdgeSSLVersionMin"));
    }

    @Test
    void macPlistPayloads() throws Exception {
        MacChromiumSignInPayload signIn = new MacChromiumSignInPayload(1, "MDM", "id", "Sign in");
        // The integer 1 becomes the plist boolean true under BrowserAddPersonEnabled.
        signIn.setAddPerson(1);
        IOSPayload chrome = signIn.getPayloadArray()[0];
        assertEquals("com.google.Chrome", plist(chrome, "PayloadType"));
        assertEquals(true, plist(chrome, "BrowserAddPersonEnabled"));
        MacChromiumEdgeLegacyPayload legacy = new MacChromiumEdgeLegacyPayload(1, "MDM", "id", "Legacy");
        legacy.setSSLVersionMin("");
        assertEquals("com.microsoft.Edge", plist(legacy.getPayloadArray()[0], "PayloadType"));
        // As on Windows, an empty SSL value adds no key, so get returns null.
        assertNull(legacy.getPayloadArray()[0].getPayloadDict().get("SSLVersionMin"));
    }

    @Test
    void ieDefenderAndThreatPreventionPayloads() throws Exception {
        IESiteToZonePayload ie = new IESiteToZonePayload("1.0", "id", "Zones");
        ie.setIntranetName(1);
        ie.setPayloadContent();
        // The integer setting 1 is written as the string "1".
        assertEquals("1", content(ie, "IE_SITE_TO_ZONE_PAYLOAD").get("IntranetName"));
        DefenderSmartScreenPayload defender = new DefenderSmartScreenPayload("1.0", "id", "SmartScreen");
        defender.setManageSmartScreen(1);
        defender.setPayloadContent();
        assertEquals("1", content(defender, "DEFENDER_SMART_SCREEN_PAYLOAD").get("EnabledV9"));
        IOSThreatPreventionPayload threat = new IOSThreatPreventionPayload(1, "MDM", "id", "Threats");
        // The single setting fans out into three plists (indexes 0 to 2), and the input 1 is
        // expected to come out as "3" in the Chrome-family entries at indexes 0 and 2.
        threat.setDownloadRestriction(1);
        IOSPayload[] payloads = threat.getPayloadArray();
        assertEquals(3, payloads.length);
        assertEquals("3", plist(payloads[0], "DownloadRestrictions"));
        assertEquals("3", plist(payloads[2], "DownloadRestrictions"));
        assertEquals("org.mozilla.firefox", plist(payloads[1], "PayloadType"));
        assertEquals("com.microsoft.Edge", plist(payloads[2], "PayloadType"));
    }
}
