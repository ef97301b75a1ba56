/*
 * Renders single list-view cells through several transformers and checks what they attach: the
 * PAYLOAD JSON attribute and the displayed VALUE. Each cell is built from a column name, a row map
 * and request parameters. The count tests insert resources in the shared test host and run twice:
 * first with no login set, then with the bmp.login.id system property pointing at a login mapped
 * to fewer resources. That property is always cleared in finally so later tests run unscoped.
 */
package com.me.bmp.webclient;

import static com.me.bmp.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.components.web.ViewContext;
import com.me.bmp.TestHost;
import com.me.bmp.webclient.transformers.manage.customgroup.CustomGroupComputerCountTransformer;
import com.me.bmp.webclient.transformers.plugins.InstalledPluginsCountTransformer;
import com.me.bmp.webclient.transformers.plugins.InstalledPluginsStatusTransformer;
import com.me.bmp.webclient.transformers.policies.PoliciesNameTransformer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TransformersTest {

    /**
     * The parameters map stands for the request parameters the transformer reads through the
     * ViewContext.
     */
    private static TransformerContext cell(String column, Map<String, Object> row, Map<String, String> parameters) {
        return new TransformerContext(column, row, new ViewContext(parameters));
    }

    private static JSONObject payload(TransformerContext context) {
        return (JSONObject) context.getRenderedAttributes().get("PAYLOAD");
    }

    @Test
    void policiesNameCellCarriesTheTrashFlagOfTheRequest() throws Exception {
        // The trash=TRUE parameter sets isTrash, while VALUE still shows the profile name
        // unchanged.
        TransformerContext trash = cell("Profile.PROFILE_NAME", Map.of("Profile.PROFILE_NAME", "Kiosk"), Map.of("trash", "TRUE"));
        new PoliciesNameTransformer().renderCell(trash);
        assertTrue(payload(trash).getBoolean("isTrash"));
        assertEquals("Kiosk", trash.getRenderedAttributes().get("VALUE"));

        TransformerContext list = cell("Profile.PROFILE_NAME", Map.of("Profile.PROFILE_NAME", "Kiosk"), Map.of());
        new PoliciesNameTransformer().renderCell(list);
        // Without the parameter, isTrash is present and false rather than missing.
        assertFalse(payload(list).getBoolean("isTrash"));
    }

    @Test
    void pluginStatusCellCarriesTheRowStatus() throws Exception {
        TransformerContext context = cell("PluginDetails.PLUGIN_NAME", Map.of("PluginDetails.PLUGIN_NAME", "Reader", "ResourceToBrowserPluginRel.STATUS", 3), Map.of());
        new InstalledPluginsStatusTransformer().renderCell(context);
        // The STATUS column of the same row is copied into the payload as pluginstatus.
        assertEquals(3, payload(context).get("pluginstatus"));
    }

    @Test
    void customGroupCellCountsManagedMembersInScopeAndShowsNaForCategoryTwo() throws Exception {
        TestHost.host();
        // Of the four members, 120103 has no ManagedResourceBsp row and 120104 belongs to customer
        // 2, so only 120101 and 120102 count.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (120101, 'pc1', 1, 1), (120102, 'pc2', 1, 1), (120103, 'pc3', 1, 1), (120104, 'pc4', 1, 2)");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (120101, 61, 22), (120102, 61, 22), (120103, 61, 22), (120104, 61, 22)");
        sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (120101, 61, 22), (120102, 61, 22), (120104, 61, 22)");
        sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (120001, 120101), (120001, 120102), (120001, 120103), (120001, 120104)");
        // A mutable map, because the category is changed further down for the NA case.
        Map<String, Object> row = new HashMap<>(Map.of("AssociatedGroup.ASSOCIATEDGROUPCOUNT", 0, "Resource.RESOURCE_ID", 120001L, "CustomGroup.GROUP_CATEGORY", 1));

        TransformerContext admin = cell("AssociatedGroup.ASSOCIATEDGROUPCOUNT", row, Map.of());
        new CustomGroupComputerCountTransformer().renderCell(admin);
        // With no login set, the count covers every qualifying member: 2.
        assertEquals(2, payload(admin).get("COMPUTERCOUNT"));

        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, CUSTOMER_ID) VALUES (120501, 1, 'group tech', 1)");
        // This login is mapped only to 120101, so the scoped count read from VALUE is 1.
        sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (120501, 120101)");
        System.setProperty("bmp.login.id", "120501");
        try {
            TransformerContext tech = cell("AssociatedGroup.ASSOCIATEDGROUPCOUNT", row, Map.of());
            new CustomGroupComputerCountTransformer().renderCell(tech);
            assertEquals(1, tech.getRenderedAttributes().get("VALUE"));
        } finally {
            System.clearProperty("bmp.login.id");
        }

        // Category 2 skips counting, and both the payload and the shown value become "NA".
        row.put("CustomGroup.GROUP_CATEGORY", 2);
        TransformerContext special = cell("AssociatedGroup.ASSOCIATEDGROUPCOUNT", row, Map.of());
        new CustomGroupComputerCountTransformer().renderCell(special);
        assertEquals("NA", payload(special).get("COMPUTERCOUNT"));
        assertEquals("NA", special.getRenderedAttributes().get("VALUE"));
    }

    @Test
    void pluginCountCellCountsManagedComputersOfTheCustomerInScope() throws Exception {
        TestHost.host();
        // 121103 belongs to customer 2 and uses that customer's plugin row 121202, so the unscoped
        // count for customer 1 is 2, one per computer.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (121101, 'pc1', 1, 1), (121102, 'pc2', 1, 1), (121103, 'pc3', 1, 2)");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (121101, 61, 22), (121102, 61, 22), (121103, 61, 22)");
        sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (121101, 61, 22), (121102, 61, 22), (121103, 61, 22)");
        sql("INSERT INTO PluginVersionGroups (PLUGIN_VERSION_GROUP_ID, PLUGIN_NAME, BROWSER_ID) VALUES (121001, 'Reader', 1)");
        sql("INSERT INTO PluginDetails (PLUGIN_ID, PLUGIN_VERSION_GROUP_ID, PLUGIN_VERSION, CUSTOMER_ID, INSTALLED_COUNT) VALUES (121201, 121001, '1.0', 1, 2), (121202, 121001, '1.0', 2, 1)");
        sql("INSERT INTO ResourceToPluginRel (MANAGED_RESOURCE_ID, INSTALLED_PLUGIN_ID) VALUES (121101, 121201), (121102, 121201), (121103, 121202)");

        TransformerContext admin = cell("PluginVersionGroups.PLUGIN_VERSION_GROUP_ID", Map.of("PluginVersionGroups.PLUGIN_VERSION_GROUP_ID", 121001L), Map.of());
        new InstalledPluginsCountTransformer().renderCell(admin);
        assertEquals(2, payload(admin).get("plugin_count"));

        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, CUSTOMER_ID) VALUES (121501, 1, 'plugin tech', 1)");
        // Limited to 121102, the login sees 1 of the 2 computers.
        sql("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (121501, 121102)");
        System.setProperty("bmp.login.id", "121501");
        try {
            TransformerContext tech = cell("PluginVersionGroups.PLUGIN_VERSION_GROUP_ID", Map.of("PluginVersionGroups.PLUGIN_VERSION_GROUP_ID", 121001L), Map.of());
            new InstalledPluginsCountTransformer().renderCell(tech);
            assertEquals(1, tech.getRenderedAttributes().get("VALUE"));
        } finally {
            System.clearProperty("bmp.login.id");
        }

        // On the INSTALLED_COUNT column the stored value 7 is passed through without counting.
        TransformerContext stored = cell("PluginDetails.INSTALLED_COUNT", Map.of("PluginDetails.INSTALLED_COUNT", 7), Map.of());
        new InstalledPluginsCountTransformer().renderCell(stored);
        assertEquals(7, payload(stored).get("plugin_count"));
    }
}
