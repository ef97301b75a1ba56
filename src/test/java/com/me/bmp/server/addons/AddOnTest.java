/*
 * Exercises the browser-security add-on handler against computers that each test inserts itself,
 * and checks the installation status that each call leaves in ManagedResourceBsp. Most tests add
 * computers through computer(), then drive the handler that the host registers first under
 * addon_handlers. They read results back with bspStatus() or with direct queries. One test drives
 * customer creation instead and checks the profiles, add-on status, parameters and metadata file
 * it produces. Computer ids differ between tests, so each test's rows are its own.
 */
package com.me.bmp.server.addons;

import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestHost;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import host.Customers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A new customer and the add-on lifecycle, with the licence refusing every computer. */
class AddOnTest {

    /**
     * Takes the first entry registered under "addon_handlers" and casts it. The cast throws
     * ClassCastException if that entry is another handler type, so every test here depends on
     * registration order.
     */
    private static BSPApplicationAddOnHandler handler() {
        return (BSPApplicationAddOnHandler) TestHost.host().getParts("addon_handlers").get(0);
    }

    /**
     * Inserts the three base rows each computer needs, with fixed statuses 61 and 22. A null
     * bspStatus leaves out the ManagedResourceBsp row, so bspStatus() later returns null and a
     * test can tell that the handler never inserted a row.
     */
    private static void computer(long id, int osPlatform, Integer bspStatus) {
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (?, 61, 22)", id);
        sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, ?)", id, osPlatform);
        sql("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", id);
        if (bspStatus != null) {
            sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (?, 61, ?)", id, bspStatus);
        }
    }

    /**
     * Null here means no ManagedResourceBsp row exists for the id, and several assertions rely on
     * that to show nothing was inserted.
     */
    private static Object bspStatus(long id) {
        return value("SELECT INSTALLATION_STATUS FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = ?", id);
    }

    @Test
    void newCustomerGetsComplianceProfilesAddOnStatusAndAgentSettings() throws Exception {
        // Seeds three BrowserSecurity rows with statuses 0, 2 and 1. The new customer is expected
        // to end up with status 2.
        sql("INSERT INTO AddOns (ADD_ON_ID, ADD_ON_NAME, ADDON_STATUS) VALUES (100001, 'BrowserSecurity', 0), (100002, 'BrowserSecurity', 2), (100003, 'BrowserSecurity', 1)");
        Long customerId = Customers.addCustomer("add-on customer");
        // One system-created profile is expected for each of the types 64500, 64501 and 64502,
        // three in all.
        assertEquals(3L, value("SELECT COUNT(*) FROM Profile WHERE CUSTOMER_ID = ? AND CREATED_BY = 1 AND PROFILE_TYPE IN (64500, 64501, 64502)", customerId));
        assertEquals(2, value("SELECT ADDON_STATUS FROM AddOnsToCustomerRel WHERE ADD_ON_NAME = 'BrowserSecurity' AND CUSTOMER_ID = ?", customerId));
        assertEquals("true", value("SELECT PARAM_VALUE FROM BSPParamsToCustRel WHERE PARAM_NAME = 'chrome_extension_bsp' AND CUSTOMER_ID = ?", customerId));
        assertEquals("false", value("SELECT PARAM_VALUE FROM BSPParamsToCustRel WHERE PARAM_NAME = 'enable_web_tracking_bsp' AND CUSTOMER_ID = ?", customerId));
        // The metadata file is placed under the server.home property, then client-data, then the
        // customer id, so the test needs server.home to be set.
        assertTrue(Files.exists(Paths.get(System.getProperty("server.home"), "client-data", customerId.toString(), "ds-meta-data.json")));
    }

    @Test
    void preAndPostHandlingEnableNothingPastTheLicence() {
        // This computer has no ManagedResourceBsp row, so the later null read shows that the add
        // call inserted nothing.
        computer(100010, 1, null);
        // With zero licensed resources, the add call below changes nothing.
        assertEquals(0, handler().getLicensedResourceCountForAddon());
        assertTrue(handler().addOnPreHandling(1, new JSONObject().put("customer_id", 1L)));
        handler().addAddonForResource(100010L);
        assertNull(bspStatus(100010));
        assertTrue(handler().addOnPostHandling(1, new JSONObject().put("customer_id", 1L)));
        // Post handling leaves the BSP_ADDON_ENABLED parameter unset.
        assertNull(value("SELECT PARAM_VALUE FROM CustomerParams WHERE PARAM_NAME = 'BSP_ADDON_ENABLED'"));
    }

    @Test
    void statusUpdateWritesTheMetaJsonAndKeepsNoComputerOutsideTheTrial() throws Exception {
        // Starting statuses 22 and 21 are treated differently by the update: the 22 row becomes 24
        // and the 21 row is removed.
        computer(100011, 1, 22);
        computer(100012, 1, 21);
        // The component file must exist before the update, because the metadata written for
        // customer 1 carries a checksum of its bytes.
        Path component = Paths.get(System.getProperty("server.home"), "client-data", "agent", "bsp_component.7z");
        Files.createDirectories(component.getParent());
        Files.write(component, "component 10".getBytes());
        assertTrue(handler().addOnStatusUpdated(1, new JSONObject()));
        assertEquals(24, bspStatus(100011));
        assertNull(bspStatus(100012));
        JSONObject meta = new JSONObject(Files.readString(Paths.get(System.getProperty("server.home"), "client-data", "1", "bsp-meta.json")));
        // Recomputes SHA-256 over the file's bytes as lowercase hex, which is what HexFormat.of()
        // produces, and compares it with the stored checksum_value.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(component))), meta.getString("checksum_value"));
        assertEquals("1.0.0", meta.getString("component_version"));
        // The same version 1.0.0 is written both to the metadata file and to the BSPParams table.
        assertEquals("1.0.0", value("SELECT PARAM_VALUE FROM BSPParams WHERE PARAM_NAME = 'bspcomponentversion'"));
    }

    @Test
    void disablingMarksEveryResourceUninstalledAndLogsTheEvent() {
        computer(100020, 1, 22);
        computer(100021, 1, 21);
        // Status 0, given with the add-on name and customer id, is the disabling call. Afterwards
        // no ManagedResourceBsp row may hold a status other than 24, which covers both the 22 row
        // and the 21 row inserted above.
        assertTrue(handler().addOnPreHandling(0, new JSONObject().put("add_on_name", "BrowserSecurity").put("customer_id", 1L)));
        assertEquals(0L, value("SELECT COUNT(*) FROM ManagedResourceBsp WHERE INSTALLATION_STATUS <> 24"));
        // The event row for id 50352 holds the add-on name followed by "disabled" as its remark
        // arguments.
        assertEquals("BrowserSecurity disabled", value("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_ID = 50352 AND CUSTOMER_ID = 1 AND USER_NAME = 'admin'"));
    }

    @Test
    void singleResourceCallsActOnTheRows() throws Exception {
        // 100030 and 100033 start at 22, while 100031 (platform 2) and 100034 start at 21. Id
        // 100032 has no rows at all.
        computer(100030, 1, 22);
        computer(100031, 2, 21);
        computer(100033, 1, 22);
        computer(100034, 1, 21);
        BSPApplicationAddOnHandler bsp = handler();
        // 100031 counts as eligible despite platform 2 and status 21, but the id with no rows does
        // not.
        assertTrue(bsp.isResourceIsEligible(100031L));
        assertFalse(bsp.isResourceIsEligible(100032L));
        // Only 100030 passes this filter, so the array check leaves out 100031, which
        // isResourceIsEligible accepted.
        assertEquals(new JSONArray().put(100030L).toString(), bsp.getEligibleResourceArray(new JSONArray().put(100030L).put(100031L).put(100032L)).toString());
        // Uses containsAll instead of equality because the managed list may also hold the other
        // computers inserted here.
        assertTrue(bsp.getManagedResourceIds().toList().containsAll(java.util.List.of(100030L, 100031L)));
        assertTrue(handler().isResourceApplicableForAddon(100031L));
        assertFalse(handler().isResourceApplicableForAddon(100032L));
        // Removal turns the 22 row of 100030 into 24 but deletes the 21 row of 100031.
        handler().removeAddonForResource(100030L);
        handler().removeAddonForResource(100031L);
        assertEquals(24, bspStatus(100030));
        assertNull(bspStatus(100031));
        assertFalse(handler().isResourceApplicableForAddon(100030L));
        // Adding again after removal moves 100030 from 24 to 21.
        handler().addAddonForResource(100030L);
        assertEquals(21, bspStatus(100030));
        ((FreeAddOnsComputerListener) handler()).computersModified(new Long[] { 100030L });
        // The listener call names only 100030 and leaves it at 21. Yet 100033 moves from 22 to 24
        // and the 21 row of 100034 is removed, so the call reaches beyond the ids passed in.
        assertEquals(21, bspStatus(100030));
        assertEquals(24, bspStatus(100033));
        assertNull(bspStatus(100034));
    }

    @Test
    void theAddOnUiIsNotApplicableOnceAProxyIntegrationIsStored() {
        // Starts false because no proxy_server row exists yet.
        assertFalse(handler().isSecurityAddonUINotApplicable());
        sql("INSERT INTO BSPProxyIntegration (PARAM_NAME, PARAM_VALUE) VALUES ('proxy_server', '127.0.0.1:3128')");
        // The finally deletes the inserted row even when the assertion fails, so later tests see
        // no proxy integration.
        try {
            assertTrue(handler().isSecurityAddonUINotApplicable());
        } finally {
            sql("DELETE FROM BSPProxyIntegration WHERE PARAM_NAME = 'proxy_server'");
        }
    }
}
