/*
 * Collects feature-usage counts from database queries into one Properties object and returns it
 * through the MEDMTracker interface. getTrackerProperties first runs the scan-frequency step,
 * which guards itself, then a fixed sequence of add steps inside a single try block. Each step
 * asks the shared BSPMETrackerUtil helper for a query and reads named values from it. It writes
 * each result either straight into inventoryTrackerProperties or into one of the instance JSON
 * maps for profile, payload and agent-settings counts. If a step throws, the steps after it are
 * skipped and invTrackError is set to "true"; otherwise the flag becomes "false". The JSON maps
 * are attached to the Properties only at the end, so counts gathered before a failure are still
 * returned.
 */
package com.me.bmp.server.addons.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.SyMLogger;
import com.me.bmp.server.metracker.BSPMETrackerUtil;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All results build up in instance fields that are never reset. A second getTrackerProperties call
 * on the same instance writes into maps and Properties that still hold the first call's keys, and
 * an earlier "true" error flag is kept.
 */
public class MEBMPInvTrackerImpl implements MEDMTracker {

    /**
     * Every log call in the class goes through this logger, which is looked up by the name
     * "BSPMETrackLog".
     */
    private static final Logger LOGGER = Logger.getLogger("BSPMETrackLog");

    /**
     * Static, so all instances share one helper taken from its getInstance. Every query in the
     * class is built by it, and every count is read through its getValue.
     */
    private static BSPMETrackerUtil bspmeTrackerUtil = BSPMETrackerUtil.getInstance();

    /**
     * Keys for the three payload maps, used only in getInventoryTrackerProperties. The profile-map
     * keys there are written as literals instead.
     */
    private static String payloadcount = "Total_Payload_Count";
    private static String payloadassociatedcount = "Associated_Payload_Count";
    private static String payloadpublishedcount = "Published_Payload_Count";
    /**
     * The key under which addAgentSettings stores agentSettingsJson.
     */
    private static String generalsettings = "General_Settings";

    /**
     * The object returned to the caller. It holds String values (the error flag and scan
     * frequency) next to JSONObjects and whatever the helper returns. Properties.getProperty
     * returns null for non-String values, so only the String entries can be read back that way.
     */
    private Properties inventoryTrackerProperties = new Properties();
    /**
     * These three profile maps are usually filled under the same feature key, so total, associated
     * and published stay aligned per feature. The extension steps write only the associated map,
     * or the associated and total maps, so those keys appear in fewer maps.
     */
    private JSONObject totalProfileJson = new JSONObject();
    private JSONObject associateProfileJson = new JSONObject();
    private JSONObject publishedProfileJson = new JSONObject();
    /**
     * The three payload maps are filled only by addChromeUserAccountDetails and are attached in
     * getInventoryTrackerProperties.
     */
    private JSONObject totalPayloadJson = new JSONObject();
    private JSONObject associatePayloadJson = new JSONObject();
    private JSONObject publishedPayloadJson = new JSONObject();
    /**
     * Filled by addAgentSettings and stored under General_Settings only when that last step
     * completes.
     */
    private JSONObject agentSettingsJson = new JSONObject();

    /**
     * Call order matters: steps inside the try run in sequence, and a failure in one leaves every
     * later step's keys absent.
     */
    public Properties getTrackerProperties() {
        final String sourceClass = "MEBMPInvTrackerImpl";

        SyMLogger.info(LOGGER, "MEBMPInvTrackerImpl", "getProperties", "Inventory implementation starts...");

        // This step sits outside the try because it catches and logs its own exceptions. A failure
        // here therefore never sets invTrackError.
        addScanFrequency();

        // For example, if addBSPExtensions throws, nothing from addBSPChromiumEdgeExtensions
        // onward is recorded. Values already written into the maps stay and are still returned
        // below.
        try {
            addBrowserLockDown();
            addBrowserRouter();
            addDataLeakagePolicy();
            addThreatPrevention();
            addWebLockDownPolicy();
            addDownloadAccessPolicy();
            addAddOnsPolicy();
            addJavaRulesManagerPolicy();
            addBrowserCustomizationPolicy();
            addIndividualBrowserCustomizationPolicy();
            addChromeUserAccountDetails();
            addManagedBookmarkDetails();
            addChromeMangedExtensions();
            addMangedChromiumEdgeExtensions();
            addMangedFirefoxExtensions();
            addBSPExtensions();
            addBSPChromiumEdgeExtensions();
            addBSPFirefoxExtensions();
            addBSPUlaaExtensions();
            addBSPOtherChromiumExtensions();
            uacRoleDetails();
            csvImportDetails();
            addAgentInstallationSplit();
            addUrlFilterPolicy();
            addBrowserRestrictionPolicy();
            addAgentSettings();
        } catch (final Exception e) {
            SyMLogger.error(LOGGER, sourceClass, "getProperties", "JSONExeception while getting profiles metrack data: ", e);
            try {
                // Stored as a String, so the getProperty check at the next block sees it and does
                // not overwrite it with "false".
                inventoryTrackerProperties.put("invTrackError", Boolean.TRUE.toString());
            } catch (Exception ex) {
                SyMLogger.error(LOGGER, sourceClass, "getProperties", " **** JSONExeception occurred  while updating the error *****  ", ex);
            }
        }
        try {
            // Default the error flag only when no error was recorded above
            if (inventoryTrackerProperties != null && inventoryTrackerProperties.getProperty("invTrackError") == null) {
                inventoryTrackerProperties.put("invTrackError", Boolean.FALSE.toString());
            }
        } catch (Exception ex) {
            SyMLogger.error(LOGGER, sourceClass, "getProperties", " **** JSONExeception occurred  while updating the error param *****  ", ex);
        }
        // Runs after the error handling, so the JSON maps are attached whether or not a step
        // failed.
        Properties invTrackerProperties = getInventoryTrackerProperties();
        // Logs the whole Properties, including every attached JSON map.
        SyMLogger.info(LOGGER, sourceClass, "getProperties", "Details Summary : " + invTrackerProperties);
        SyMLogger.info(LOGGER, sourceClass, "getProperties", "Inventory implementation ends...");
        return invTrackerProperties;
    }

    /**
     * Stores whatever the helper returns under BulkSiteCsvImport, with no conversion. An exception
     * from the helper propagates and stops the remaining steps.
     */
    private void csvImportDetails() throws Exception {
        inventoryTrackerProperties.put("BulkSiteCsvImport", bspmeTrackerUtil.csvImportDetails());
    }

    /**
     * Builds one query and reads it five times with different column names. Each value goes as
     * returned into a new JSON object, which is stored under agent_installation_split.
     */
    private void addAgentInstallationSplit() throws Exception {
        JSONObject agentInstallationSplit = new JSONObject();
        SelectQuery query = bspmeTrackerUtil.getManagedResourceCountQuery();
        agentInstallationSplit.put("component_installed", bspmeTrackerUtil.getValue(query, "COMPONENT_INSTALLED"));
        agentInstallationSplit.put("component_uninstalled", bspmeTrackerUtil.getValue(query, "COMPONENT_UNINSTALLED"));
        agentInstallationSplit.put("component_installation_failed", bspmeTrackerUtil.getValue(query, "COMPONENT_INSTALLATION_FAILED"));
        agentInstallationSplit.put("component_yet_to_install", bspmeTrackerUtil.getValue(query, "COMPONENT_YET_TO_INSTALL"));
        agentInstallationSplit.put("component_not_registered", bspmeTrackerUtil.getValue(query, "COMPONENT_NOT_REGISTERED"));
        inventoryTrackerProperties.put("agent_installation_split", agentInstallationSplit);
    }

    /**
     * Stores the helper's result as-is under Role_Details.
     */
    private void uacRoleDetails() throws Exception {
        inventoryTrackerProperties.put("Role_Details", bspmeTrackerUtil.uacRoleDetails());
    }

    /**
     * One query, built from the type code and 1, supplies all three profile counts for the
     * WebIsolation key. Each count is read by its column-name constant from BSPMETrackerUtil.
     */
    private void addWebLockDownPolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64050, 1);
        associateProfileJson.put("WebIsolation", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("WebIsolation", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("WebIsolation", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * The query built with -1 supplies the total and published counts. The associated counts come
     * only from narrowed queries, via getOSSpecificAssociatedCount with 1 and then with 2.
     */
    private void addUrlFilterPolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64950, -1);
        totalProfileJson.put("WebFilter", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("WebFilter", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getOSSpecificAssociatedCount(query, 1);
        associateProfileJson.put("WebFilter", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        // The query is rebuilt so that narrowing with 2 starts from the un-narrowed query, not
        // from the variable that already holds the version narrowed with 1. Only the associated
        // count gets a Mac-prefixed key; no Mac total or published count is recorded.
        query = bspmeTrackerUtil.getPolicyQueryType(64950, -1);
        query = bspmeTrackerUtil.getOSSpecificAssociatedCount(query, 2);
        associateProfileJson.put("MacWebFilter", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
    }

    /**
     * Follows the same pattern as addUrlFilterPolicy: it reads totals and published counts from
     * the -1 query, then the associated counts from queries narrowed with 1 and 2.
     */
    private void addDownloadAccessPolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64005, -1);
        totalProfileJson.put("DownloadAccess", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("DownloadAccess", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getOSSpecificAssociatedCount(query, 1);
        associateProfileJson.put("DownloadAccess", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        // Rebuilt for the same reason as in addUrlFilterPolicy, so the narrowing with 2 does not
        // apply on top of the narrowing with 1.
        query = bspmeTrackerUtil.getPolicyQueryType(64005, -1);
        query = bspmeTrackerUtil.getOSSpecificAssociatedCount(query, 2);
        associateProfileJson.put("MacDownloadAccess", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
    }

    /**
     * Records the usual three profile counts, then a separate detail object. That object is stored
     * directly in the Properties under BrowserRouter, which does not clash with the BrowserRouter
     * keys inside the profile maps.
     */
    private void addBrowserRouter() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64011, 1);
        JSONObject jsonObject = new JSONObject();
        associateProfileJson.put("BrowserRouter", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("BrowserRouter", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("BrowserRouter", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getBrowserRouterInvDetailsQuery();
        // Prefixing with "" turns each value into a String, so these three entries are text even
        // when getValue returns a number. For example, a returned 3 is stored as "3".
        jsonObject.put("BR_With_Multiple_Destination_Browser",
                "" + bspmeTrackerUtil.getValue(query, "BR_MULTI_PAYLOAD_MULTI_DEST_BROWSER_COUNT"));
        jsonObject.put("BR_Multiple_Payload_Same_Dest_Browser",
                "" + bspmeTrackerUtil.getValue(query, "BR_MULTI_PAYLOAD_SAME_DEST_BROWSER_COUNT"));
        jsonObject.put("BR_Multiple_Payload_Profiles",
                "" + bspmeTrackerUtil.getValue(query, "BR_MULTI_PAYLOAD_COUNT"));
        inventoryTrackerProperties.put("BrowserRouter", jsonObject);
    }

    /**
     * Runs the same type code twice. The query with 1 fills the plain keys and the query with 2
     * fills the Mac-prefixed keys, each for total, associated and published.
     */
    private void addThreatPrevention() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64200, 1);
        associateProfileJson.put("ThreatPrevention", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("ThreatPrevention", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("ThreatPrevention", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        SelectQuery queryMac = bspmeTrackerUtil.getPolicyQueryType(64200, 2);
        associateProfileJson.put("MacThreatPrevention", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("MacThreatPrevention", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("MacThreatPrevention", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * Records total, associated and published counts from a single query built with 1.
     */
    private void addBrowserLockDown() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64210, 1);
        associateProfileJson.put("BrowserLockdown", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("BrowserLockdown", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("BrowserLockdown", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * Follows the same two-query pattern as addThreatPrevention: the query with 1 fills the plain
     * keys and the query with 2 fills the Mac-prefixed keys.
     */
    private void addDataLeakagePolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64201, 1);
        this.associateProfileJson.put("DataLeakagePolicy", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        this.totalProfileJson.put("DataLeakagePolicy", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        this.publishedProfileJson.put("DataLeakagePolicy", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        SelectQuery queryMac = bspmeTrackerUtil.getPolicyQueryType(64201, 2);
        this.associateProfileJson.put("MacDataLeakagePolicy", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        this.totalProfileJson.put("MacDataLeakagePolicy", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        this.publishedProfileJson.put("MacDataLeakagePolicy", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * Records the three counts from a single query built with 1.
     */
    private void addJavaRulesManagerPolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64012, 1);
        associateProfileJson.put("JavaRulesManager", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("JavaRulesManager", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("JavaRulesManager", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * Records the three counts from a single query built with 1.
     */
    private void addAddOnsPolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64025, 1);
        associateProfileJson.put("AddOnPolicy", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("AddOnPolicy", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("AddOnPolicy", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * Records the three counts from a single query built with 1. It runs near the end of the
     * sequence, so any earlier failure leaves its keys absent.
     */
    private void addBrowserRestrictionPolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64960, 1);
        associateProfileJson.put("BrowserRestriction", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("BrowserRestriction", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("BrowserRestriction", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * This step and the next two record only associated and total counts. None of them writes a
     * published count.
     */
    private void addChromeMangedExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64020, 1);
        associateProfileJson.put("ManagedExtensions", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("ManagedExtensions", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
    }

    private void addMangedChromiumEdgeExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64022, 1);
        associateProfileJson.put("ManagedChromiumEdgeExtensions", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("ManagedChromiumEdgeExtensions", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
    }

    private void addMangedFirefoxExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64021, 1);
        associateProfileJson.put("ManagedFirefoxExtensions", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("ManagedFirefoxExtensions", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
    }

    /**
     * Passes null as the first argument along with an identifier and a number, and reads only the
     * associated count. The same identifier is used again in addBSPUlaaExtensions with 31 instead
     * of 1, so the two results differ only by that number argument.
     */
    private void addBSPExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getBSPExtensionCountQuery(null, "mhkgegcmcapcgmnnloigolapjkajgfmd",
                1);
        associateProfileJson.put("BSPExtensionAssociatedCount", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
    }

    private void addBSPChromiumEdgeExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getBSPExtensionCountQuery(null, "bdgkacbeblomgnaoildjnppjkamgoogc",
                5);
        associateProfileJson.put("BSPEdgeExtensionAssociatedCount", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
    }

    /**
     * Two identifiers are queried with the same number argument, and their results go under two
     * separate keys.
     */
    private void addBSPFirefoxExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getBSPExtensionCountQuery(null, "{2e78202f-99b9-4c02-99e3-67e14823b86e}",
                2);
        associateProfileJson.put("BSPFirefoxExtensionAssociatedCount", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));

        query = bspmeTrackerUtil.getBSPExtensionCountQuery(null, "{76652b6e-8dfd-45dd-8107-a935b73785de}",
                2);
        associateProfileJson.put("BSPOldFirefoxExtensionAssociatedCount", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
    }

    private void addBSPUlaaExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getBSPExtensionCountQuery(null, "mhkgegcmcapcgmnnloigolapjkajgfmd",
                31);
        associateProfileJson.put("BSPUlaaExtensionAssociatedCount", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
    }

    /**
     * Reads only the associated count from a query built with a null argument.
     */
    private void addBSPOtherChromiumExtensions() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getBSPOtherChromiumExtensionCountQuery(null);
        associateProfileJson.put("BSPOtherchromiumExtensionAssociatedCount",
                bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
    }

    /**
     * Collects six type codes and requests the Mac aggregate query with the list [2] while the
     * list holds those six codes. One more code is appended only afterwards, so the query with [1]
     * is requested with seven codes.
     */
    private void addBrowserCustomizationPolicy() throws JSONException {
        List eachBrowserCustomPolicies = new ArrayList();
        eachBrowserCustomPolicies.add(Integer.valueOf(64001));
        eachBrowserCustomPolicies.add(Integer.valueOf(64003));
        eachBrowserCustomPolicies.add(Integer.valueOf(64004));
        eachBrowserCustomPolicies.add(Integer.valueOf(64006));
        eachBrowserCustomPolicies.add(Integer.valueOf(64010));
        eachBrowserCustomPolicies.add(Integer.valueOf(64008));
        // Passes null as the middle argument and a one-element list as the last, unlike the
        // single-code overload used elsewhere.
        SelectQuery queryMac = bspmeTrackerUtil.getPolicyQueryType(eachBrowserCustomPolicies, null, Arrays.asList(Integer.valueOf(2)));
        associateProfileJson.put("MacBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("MacBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("MacBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
        // This append has to stay after the Mac query call. Moving it earlier would put the extra
        // code into the Mac aggregate too.
        eachBrowserCustomPolicies.add(Integer.valueOf(64002));
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(eachBrowserCustomPolicies, null,
                Arrays.asList(Integer.valueOf(1)));
        associateProfileJson.put("BrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("BrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("BrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * Gives a per-code breakdown: six codes with 1 and five codes with 2, where the code appended
     * in the aggregate step has no Mac entry. The code 64006 appears only in the aggregate step,
     * not here.
     */
    private void addIndividualBrowserCustomizationPolicy() throws JSONException {
        SelectQuery query = bspmeTrackerUtil.getPolicyQueryType(64001, 1);
        associateProfileJson.put("ChromeBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("ChromeBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("ChromeBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getPolicyQueryType(64002, 1);
        associateProfileJson.put("IEBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("IEBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("IEBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getPolicyQueryType(64003, 1);
        associateProfileJson.put("EdgeBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("EdgeBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("EdgeBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getPolicyQueryType(64004, 1);
        associateProfileJson.put("FireFoxBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("FireFoxBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("FireFoxBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getPolicyQueryType(64010, 1);
        associateProfileJson.put("OtherChromiumBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("OtherChromiumBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("OtherChromiumBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));
        query = bspmeTrackerUtil.getPolicyQueryType(64008, 1);
        associateProfileJson.put("UlaaBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("UlaaBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("UlaaBrowserCustomization", bspmeTrackerUtil.getValue(query, BSPMETrackerUtil.profilepublishedcount));

        // The Mac series reuses one variable, and each block writes its results before the
        // variable is reassigned.
        SelectQuery queryMac = bspmeTrackerUtil.getPolicyQueryType(64001, 2);
        associateProfileJson.put("MacChromeBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("MacChromeBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("MacChromeBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
        queryMac = bspmeTrackerUtil.getPolicyQueryType(64003, 2);
        associateProfileJson.put("MacEdgeBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("MacEdgeBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("MacEdgeBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
        queryMac = bspmeTrackerUtil.getPolicyQueryType(64004, 2);
        associateProfileJson.put("MacFireFoxBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("MacFireFoxBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("MacFireFoxBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
        queryMac = bspmeTrackerUtil.getPolicyQueryType(64010, 2);
        associateProfileJson.put("MacOtherChromiumBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("MacOtherChromiumBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("MacOtherChromiumBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
        queryMac = bspmeTrackerUtil.getPolicyQueryType(64008, 2);
        associateProfileJson.put("MacUlaaBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profileassociatedcount));
        totalProfileJson.put("MacUlaaBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilecount));
        publishedProfileJson.put("MacUlaaBrowserCustomization", bspmeTrackerUtil.getValue(queryMac, BSPMETrackerUtil.profilepublishedcount));
    }

    /**
     * Reads payload counts from a JSON object returned by the helper. getInt throws JSONException
     * when a key is missing or not numeric, and that exception ends the whole step sequence in
     * getTrackerProperties.
     */
    private void addChromeUserAccountDetails() throws JSONException {
        JSONObject json = bspmeTrackerUtil.getPayloadCount(64001,
                64007, 1);
        totalPayloadJson.put("Chrome_Sign_In_Payload", json.getInt("payload_count"));
        associatePayloadJson.put("Chrome_Sign_In_Payload", json.getInt("payload_associated_count"));
        publishedPayloadJson.put("Chrome_Sign_In_Payload", json.getInt("payload_published_count"));
        // The same two type codes with 2 fill the Mac-prefixed payload keys.
        JSONObject jsonObject = bspmeTrackerUtil.getPayloadCount(64001,
                64007, 2);
        totalPayloadJson.put("Mac_Chrome_Sign_In_Payload", jsonObject.getInt("payload_count"));
        associatePayloadJson.put("Mac_Chrome_Sign_In_Payload", jsonObject.getInt("payload_associated_count"));
        publishedPayloadJson.put("Mac_Chrome_Sign_In_Payload", jsonObject.getInt("payload_published_count"));

    }

    /**
     * Stores the helper's result as-is under ManagedBookmarks.
     */
    private void addManagedBookmarkDetails() throws JSONException {
        inventoryTrackerProperties.put("ManagedBookmarks", bspmeTrackerUtil.addManagedBookmarkDetails());
    }

    /**
     * If building the query throws, the key is never written. Once the placeholder is in place,
     * any later problem leaves "empty" rather than an absent key.
     */
    private void addScanFrequency() {
        try {
            SelectQuery query = bspmeTrackerUtil.addScanFrequency();
            // This placeholder remains when the query returns no rows or only null first-column
            // values.
            inventoryTrackerProperties.put("inv_scan_frequency", "empty");

            // updateProperty catches its own errors, so this call never reaches the catch below.
            this.updateProperty(query, "inv_scan_frequency");
        } catch (Exception e) {
            SyMLogger.error(LOGGER, "MEBMPInvTrackerImpl", "addManualEntryCount", "Exception : ", e);
        }
    }

    /**
     * Reads three parameters, each through its own query and the column named in that query. The
     * map is stored under General_Settings only after all three reads succeed. This runs last, so
     * any earlier failure leaves General_Settings absent.
     */
    private void addAgentSettings() throws Exception {
        SelectQuery sq = bspmeTrackerUtil.getValueFromBSPPARAMSTOCUSTREL("chrome_extension_bsp", "extension_status");
        agentSettingsJson.put("Installed_Extension", bspmeTrackerUtil.getValue(sq, "extension_status"));
        sq = bspmeTrackerUtil.getValueFromBSPPARAMSTOCUSTREL("enable_web_tracking_bsp", "web_tracking_status");
        agentSettingsJson.put("Enabled_Web_Tracking", bspmeTrackerUtil.getValue(sq, "web_tracking_status"));
        sq = bspmeTrackerUtil.getValueFromBSPPARAMSTOCUSTREL("enable_sqlite", "sqlite_status");
        agentSettingsJson.put("Enabled_Sqlite", bspmeTrackerUtil.getValue(sq, "sqlite_status"));
        inventoryTrackerProperties.put(generalsettings, agentSettingsJson);
    }

    /**
     * Runs the query on a connection from RelationalAPI and writes the first column of each row as
     * a String under propertyName. Errors are logged, not rethrown, so the caller cannot tell a
     * failure from an empty result, and the property keeps whatever value it held before.
     */
    private void updateProperty(final SelectQuery query, final String propertyName) {
        final RelationalAPI relationalAPI;
        Connection conn = null;
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            // Each non-null value overwrites the previous one, so the last non-null row wins. For
            // example, rows "7", null, "14" leave "14".
            while (ds.next()) {
                final Object value = ds.getValue(1);
                if (value != null) {
                    inventoryTrackerProperties.put(propertyName, value.toString());
                }
            }
        } catch (final SQLException e) {
            SyMLogger.error(LOGGER, "MEBMPInvTrackerImpl", "updateProperty", "SQLException : ", e);
        } catch (final QueryConstructionException e) {
            SyMLogger.error(LOGGER, "MEBMPInvTrackerImpl", "updateProperty", "QueryConstructionException : ", e);
        } catch (final Exception e) {
            SyMLogger.error(LOGGER, "MEBMPInvTrackerImpl", "updateProperty", "QueryConstructionException : ", e);
        } finally {
            // Closes the dataset before the connection, and closes the connection only if it is
            // still open. A close error is logged and not rethrown.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null && (!conn.isClosed())) {
                    conn.close();
                }
            } catch (final Exception e) {
                SyMLogger.error(LOGGER, "MEBMPInvTrackerImpl", "updateProperty", "Exception when closing streams : ", e);
            }
        }
    }


    /**
     * Stores the six maps by reference under fixed keys. Calling it after all steps ensures the
     * maps hold everything gathered, including partial results after a failure.
     */
    private Properties getInventoryTrackerProperties() {
        inventoryTrackerProperties.put("Total_Profile_Count", totalProfileJson);
        inventoryTrackerProperties.put("Associated_Profile_Count", associateProfileJson);
        inventoryTrackerProperties.put("Published_Profile_Count", publishedProfileJson);

        inventoryTrackerProperties.put(payloadcount, totalPayloadJson);
        inventoryTrackerProperties.put(payloadassociatedcount, associatePayloadJson);
        inventoryTrackerProperties.put(payloadpublishedcount, publishedPayloadJson);
        return inventoryTrackerProperties;
    }
}
