/*
 * Reads configuration records through the persistence layer and writes browser-policy payload
 * summaries to the security one-line log. getConfigurations finds the config data ids linked to a
 * collection in CfgDataToCollection, sorted on ORDER_OF_EXECUTION, and loads each one through
 * getConfigurationDO. getConfigurationDO first looks up that record's CONFIG_ID, lets
 * BMPConfigQueryUtil build the query for that type, and then narrows it to the single record.
 * getConfigLabel and getConfigID map between CONFIG_ID and CONFIG_NAME in the Configuration table.
 * sLogPayloadSpecific copies selected fields of one payload type into a caller-supplied JSON
 * object and then logs it; the lookup methods log any failure and rethrow it as SyMException with
 * code 1001.
 */
package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.config.ConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers, so no instance state is shared between calls apart from the logger.
 */
public class BMPConfigUtil extends ConfigUtil {

    /**
     * Used by every method here, at INFO for entry, FINEST for queries and results, and WARNING or
     * SEVERE for failures.
     */
    private static Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Builds the result in two stages: one query reads every CfgDataToCollection row for the
     * collection, then each row's CONFIG_DATA_ID is loaded separately. The list holds one
     * DataObject per row in the order of the ORDER_OF_EXECUTION sort, so a collection with three
     * linked rows costs one query here plus three getConfigurationDO calls. A collection with no
     * linked rows gives an empty list rather than null.
     */
    public static List getConfigurations(final Long collectionId) throws SyMException {
        logger.log(Level.INFO, "getConfigurations() invoked with collection id: {0}", new Object[] { collectionId });
        final List configList = new ArrayList();
        try {
            final String relTblName = "CfgDataToCollection";
            final SelectQuery selectQuery = new SelectQueryImpl(new Table("CfgDataToCollection"));
            final Column col = Column.getColumn(relTblName, "COLLECTION_ID");
            // A column with a null table and the name "*" selects every column of the queried
            // table, so CONFIG_DATA_ID is present in the returned rows.
            selectQuery.addSelectColumn(new Column(null, "*"));
            final Criteria criteria = new Criteria(col, collectionId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            final SortColumn sortColumn = new SortColumn("CfgDataToCollection", "ORDER_OF_EXECUTION", true);
            selectQuery.addSortColumn(sortColumn);
            final DataObject collRelDO = BSPUtil.getPersistence().get(selectQuery);
            // An empty DataObject skips the loop, and the list that is returned stays empty.
            if (!collRelDO.isEmpty()) {
                final Iterator rows = collRelDO.getRows(relTblName);
                while (rows.hasNext()) {
                    final Row row = (Row) rows.next();
                    final Long cfgDataId = (Long) row.get("CONFIG_DATA_ID");
                    // getConfigurationDO runs its own lookup and query for each id, and any
                    // SyMException it throws is caught below and wrapped once more in a new
                    // SyMException with code 1001.
                    configList.add(getConfigurationDO(cfgDataId));
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Error while retrieving configurations for collection id: " + collectionId, ex);
            throw new SyMException(1001, ex);
        } catch (Exception ex2) {
            logger.log(Level.SEVERE, "Error while retrieving configurations for collection id: " + collectionId, ex2);
            throw new SyMException(1001, ex2);
        }
        // The whole list is logged only at FINEST, so large collections produce output only when
        // that level is enabled.
        logger.log(Level.FINEST, "Returning ConfigData list for given collectionId: {0} is: {1}", new Object[] { collectionId, configList });
        return configList;
    }

    /**
     * Unlike getConfigurationDO, the caller supplies the configuration type directly, so no extra
     * lookup is needed before BMPConfigQueryUtil builds the type-specific query. The query is then
     * filtered on ConfigDataItem.CONFIG_DATA_ITEM_ID and returned as a DataObject. The query is
     * declared outside the try so the catch block can include it in the warning; it is still null
     * there if building it failed.
     */
    public static DataObject getConfigDataItemsDO(final int configID, final Long configDataItemID) throws SyMException {
        SelectQuery query = null;
        try {
            query = BMPConfigQueryUtil.getConfigDataQuery(configID);
            final Column col = Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID");
            final Criteria criteria = new Criteria(col, configDataItemID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            logger.log(Level.FINEST, "Config Select Query: {0} for fetching configuration with config data item id: {1}", new Object[] { query, configDataItemID });
            return BSPUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception while retrieving ConfigData for given configDataId: " + configDataItemID + " query used: " + query, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Works in two steps: it reads CONFIG_ID from the ConfigData row with this id, then uses that
     * type to choose the query shape from BMPConfigQueryUtil. Only after that is the query
     * restricted to ConfigData.CONFIG_DATA_ID. Any exception in either step, including the type
     * lookup, is logged as a warning and rethrown as SyMException 1001.
     */
    public static DataObject getConfigurationDO(final Long configDataId) throws SyMException {
        SelectQuery query = null;
        try {
            // The type has to be known before the query can be built, because BMPConfigQueryUtil
            // takes the type as its argument.
            final Integer configType = (Integer) DBUtil.getValueFromDB("ConfigData", "CONFIG_DATA_ID", configDataId, "CONFIG_ID");
            query = BMPConfigQueryUtil.getConfigDataQuery(configType);
            final Column col = Column.getColumn("ConfigData", "CONFIG_DATA_ID");
            final Criteria criteria = new Criteria(col, configDataId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            logger.log(Level.FINEST, "Config Select Query: {0} for fetching configuration with config data id: {1}", new Object[] { query, configDataId });
            // The returned DataObject holds whatever tables the type-specific query selects,
            // filtered to this one config data id.
            return BSPUtil.getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught Exception while retrieving ConfigData for given configDataId: " + configDataId + " query used: " + query, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Returns the CONFIG_NAME for the given CONFIG_ID, or null when no Configuration row matches.
     * Only the two needed columns are selected, and if more than one row matched, the value comes
     * from the first row.
     */
    public static String getConfigLabel(final int configID) throws SyMException {
        String configLabel = null;
        try {
            final String configurationTable = "Configuration";
            final SelectQuery query = new SelectQueryImpl(Table.getTable(configurationTable));
            query.addSelectColumn(new Column(configurationTable, "CONFIG_ID"));
            query.addSelectColumn(new Column(configurationTable, "CONFIG_NAME"));
            final Column col = Column.getColumn(configurationTable, "CONFIG_ID");
            final Criteria criteria = new Criteria(col, Integer.valueOf(configID), QueryConstants.EQUAL);
            query.setCriteria(criteria);
            final DataObject resultDO = BSPUtil.getPersistence().get(query);
            // Both checks must pass before reading a value, so an empty result leaves configLabel
            // null instead of failing.
            if (!resultDO.isEmpty() && resultDO.containsTable(configurationTable)) {
                configLabel = (String) resultDO.getFirstValue(configurationTable, "CONFIG_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting config Label for the given config id :" + configID, ex);
            throw new SyMException(1001, "Exception while getting config Label for the given config id", ex);
        }
        return configLabel;
    }

    /**
     * The reverse of getConfigLabel: it looks up a Configuration row by CONFIG_NAME and returns
     * its CONFIG_ID. It returns -1 when no row has that name, so callers must treat -1 as not
     * found. Any failure is rethrown as SyMException 1001.
     */
    public static int getConfigID(final String configLabel) throws SyMException {
        int configID = -1;
        try {
            final String configurationTable = "Configuration";
            final SelectQuery query = new SelectQueryImpl(Table.getTable(configurationTable));
            query.addSelectColumn(new Column(null, "*"));
            final Column col = Column.getColumn(configurationTable, "CONFIG_NAME");
            final Criteria criteria = new Criteria(col, configLabel, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            final DataObject resultDO = BSPUtil.getPersistence().get(query);
            if (!resultDO.isEmpty() && resultDO.containsTable(configurationTable)) {
                // The Integer from the DataObject is unboxed into the int; if several rows share
                // the name, the first row's id is used.
                configID = (Integer) resultDO.getFirstValue(configurationTable, "CONFIG_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting config Label for the given config id :" + configID, ex);
            throw new SyMException(1001, "Exception while getting config Label for the given config id", ex);
        }
        return configID;
    }

    /**
     * Records "Profile Type" first, then uses payloadType to pick which section of payloads to
     * read and which labelled fields to add to logdata. A numeric or string value of -1 marks a
     * field as unset, and that field is left out. Fields read with getInt or getString must exist,
     * or the JSON library throws and the final log line is not written. An unknown type, or a
     * payloads object missing the section for a known type, still gets logged with only the
     * profile type. Because put replaces existing keys, reusing one logdata across types
     * overwrites shared labels such as "Cookies". A null payloadType makes the String switch throw
     * NullPointerException.
     */
    public static void sLogPayloadSpecific(final String payloadType, final JSONObject payloads, final JSONObject logdata, final String operation) throws Exception {
        logdata.put("Profile Type", payloadType);
        switch (payloadType) {
            // The presence check is on "payloadDetailsArray", not on the type name. Each entry
            // adds its TargetBrowser, then "  -  ", then the JSON text of its Blacklist and
            // Whitelist arrays when present, with no separator between entries. For example,
            // entries {TargetBrowser:A, Blacklist:["x"]} and {TargetBrowser:B, Whitelist:["y"]}
            // give A  -  ["x"]B  -  ["y"]. An empty array stores an empty string.
            case "ADD_ON_MANAGEMENT": {
                String addonMgmtLog = "";
                if (payloads.has("payloadDetailsArray")) {
                    final JSONArray payloadDetailsArray = payloads.getJSONArray("payloadDetailsArray");
                    for (int i = 0; i < payloadDetailsArray.length(); ++i) {
                        final JSONObject addonPayload = payloadDetailsArray.getJSONObject(i);
                        addonMgmtLog = addonMgmtLog + addonPayload.get("TargetBrowser") + "  -  ";
                        if (addonPayload.has("Blacklist")) {
                            addonMgmtLog = addonMgmtLog + addonPayload.getJSONArray("Blacklist");
                        }
                        if (addonPayload.has("Whitelist")) {
                            addonMgmtLog = addonMgmtLog + addonPayload.getJSONArray("Whitelist");
                        }
                    }
                    logdata.put("Add-on Management", addonMgmtLog);
                    break;
                }
                break;
            }
            // rules_json must exist once the section is present, while RULE_1 to RULE_3 are each
            // optional. Each rule's rule_value object is stored as rule1Val to rule3Val, and
            // "Download Access" is added even if no rule was present and the object is empty.
            case "CONTENT_RESTRICTION_PAYLOAD": {
                if (payloads.has("CONTENT_RESTRICTION_PAYLOAD")) {
                    final JSONObject downloadAccessPayload = payloads.getJSONObject("CONTENT_RESTRICTION_PAYLOAD");
                    final JSONObject ruleLogData = new JSONObject();
                    final JSONObject rules_json = downloadAccessPayload.getJSONObject("rules_json");
                    if (rules_json.has("RULE_1")) {
                        ruleLogData.put("rule1Val", rules_json.getJSONObject("RULE_1").getJSONObject("rule_value"));
                    }
                    if (rules_json.has("RULE_2")) {
                        ruleLogData.put("rule2Val", rules_json.getJSONObject("RULE_2").getJSONObject("rule_value"));
                    }
                    if (rules_json.has("RULE_3")) {
                        ruleLogData.put("rule3Val", rules_json.getJSONObject("RULE_3").getJSONObject("rule_value"));
                    }
                    logdata.put("Download Access", ruleLogData);
                    break;
                }
                break;
            }
            // Five settings are read as ints and compared with -1. "Enable Browser Extensions" is
            // read as a string, so it is compared with the text "-1" instead.
            case "THREAT_PREVENTION_PAYLOAD": {
                if (payloads.has("THREAT_PREVENTION_PAYLOAD")) {
                    final JSONObject threatpayload = payloads.getJSONObject("THREAT_PREVENTION_PAYLOAD");
                    if (threatpayload.getInt("SafeBrowsingEnabled") != -1) {
                        logdata.put("Phishing", threatpayload.getInt("SafeBrowsingEnabled"));
                    }
                    if (threatpayload.getInt("DownloadRestrictions") != -1) {
                        logdata.put("Download Restriction", threatpayload.getInt("DownloadRestrictions"));
                    }
                    if (!"-1".equals(threatpayload.getString("Enable Browser Extensions"))) {
                        logdata.put("Block BHO", threatpayload.getString("Enable Browser Extensions"));
                    }
                    if (threatpayload.getInt("AllowFlash") != -1) {
                        logdata.put("Flash Restriction", threatpayload.getInt("AllowFlash"));
                    }
                    // In Java source each doubled backslash is a single backslash, so the JSON key
                    // looked up is Zones\1\1400.
                    if (threatpayload.getInt("Zones\\1\\1400") != -1) {
                        logdata.put("IE Scripting", threatpayload.getInt("Zones\\1\\1400"));
                    }
                    if (threatpayload.getInt("RunInvalidSignatures") != -1) {
                        logdata.put("Unsigned Plugins", threatpayload.getInt("RunInvalidSignatures"));
                    }
                    break;
                }
                break;
            }
            // AllowAutofill and FFAcceptThirdPartyCookies are read as strings and compared with
            // "-1", while the other two settings are compared as ints.
            case "DATA_LEAKAGE_PAYLOAD": {
                if (payloads.has("DATA_LEAKAGE_PAYLOAD")) {
                    final JSONObject dlpPayload = payloads.getJSONObject("DATA_LEAKAGE_PAYLOAD");
                    if (dlpPayload.getInt("AllowFileSelectionDialogs") != -1) {
                        logdata.put("File Selection Dialog", dlpPayload.getInt("AllowFileSelectionDialogs"));
                    }
                    if (!"-1".equals(dlpPayload.getString("AllowAutofill"))) {
                        logdata.put("Auto Fill", dlpPayload.getString("AllowAutofill"));
                    }
                    if (dlpPayload.getInt("PasswordManager") != -1) {
                        logdata.put("Password Manager", dlpPayload.getInt("PasswordManager"));
                    }
                    if (!"-1".equals(dlpPayload.getString("FFAcceptThirdPartyCookies"))) {
                        logdata.put("Third Party Cookies", dlpPayload.getString("FFAcceptThirdPartyCookies"));
                    }
                    break;
                }
                break;
            }
            // Works like the content restriction case, but only RULE_1 and RULE_2 are checked and
            // the result goes under "Web filter".
            case "URL_FILTER_PAYLOAD": {
                if (payloads.has("URL_FILTER_PAYLOAD")) {
                    final JSONObject webFilterPayload = payloads.getJSONObject("URL_FILTER_PAYLOAD");
                    final JSONObject ruleLogData = new JSONObject();
                    final JSONObject rules_json = webFilterPayload.getJSONObject("rules_json");
                    if (rules_json.has("RULE_1")) {
                        ruleLogData.put("rule1Val", rules_json.getJSONObject("RULE_1").getJSONObject("rule_value"));
                    }
                    if (rules_json.has("RULE_2")) {
                        ruleLogData.put("rule2Val", rules_json.getJSONObject("RULE_2").getJSONObject("rule_value"));
                    }
                    logdata.put("Web filter", ruleLogData);
                    break;
                }
                break;
            }
            // The APPS object is logged as a whole, and it must be present once the section
            // exists.
            case "MANAGED_BROWSER": {
                if (payloads.has("MANAGED_BROWSER")) {
                    final JSONObject managedBrowserPayload = payloads.getJSONObject("MANAGED_BROWSER");
                    logdata.put("Managed Browser", managedBrowserPayload.getJSONObject("APPS"));
                    break;
                }
                break;
            }
            // Each of the three settings is required and is added only when it differs from -1.
            case "CHROME_ADDITIONAL_POLICY": {
                if (payloads.has("CHROME_ADDITIONAL_POLICY")) {
                    final JSONObject chromeContentPayload = payloads.getJSONObject("CHROME_ADDITIONAL_POLICY");
                    if (chromeContentPayload.getInt("DefaultCookiesSetting") != -1) {
                        logdata.put("Cookies", chromeContentPayload.getInt("DefaultCookiesSetting"));
                    }
                    if (chromeContentPayload.getInt("AudioCaptureAllowed") != -1) {
                        logdata.put("Audio Capture", chromeContentPayload.getInt("AudioCaptureAllowed"));
                    }
                    if (chromeContentPayload.getInt("VideoCaptureAllowed") != -1) {
                        logdata.put("Video Capture", chromeContentPayload.getInt("VideoCaptureAllowed"));
                    }
                    break;
                }
                break;
            }
            // Uses the same "Cookies", "Audio Capture" and "Video Capture" labels as the Chrome
            // and Firefox cases; only one case runs per call, so they collide only when logdata is
            // reused.
            case "EDGE_CONTENT_PAYLOAD": {
                if (payloads.has("EDGE_CONTENT_PAYLOAD")) {
                    final JSONObject edgeContentPayload = payloads.getJSONObject("EDGE_CONTENT_PAYLOAD");
                    if (edgeContentPayload.getInt("Cookies") != -1) {
                        logdata.put("Cookies", edgeContentPayload.getInt("Cookies"));
                    }
                    if (edgeContentPayload.getInt("EdgeDefaultPluginsSetting") != -1) {
                        logdata.put("Plugins", edgeContentPayload.getInt("EdgeDefaultPluginsSetting"));
                    }
                    if (edgeContentPayload.getInt("EdgeAudioCaptureAllowed") != -1) {
                        logdata.put("Audio Capture", edgeContentPayload.getInt("EdgeAudioCaptureAllowed"));
                    }
                    if (edgeContentPayload.getInt("EdgeVideoCaptureAllowed") != -1) {
                        logdata.put("Video Capture", edgeContentPayload.getInt("EdgeVideoCaptureAllowed"));
                    }
                    break;
                }
                break;
            }
            // Only audio and video capture are summarised for this payload type.
            case "FIREFOX_ADDITIONAL_POLICY": {
                if (payloads.has("FIREFOX_ADDITIONAL_POLICY")) {
                    final JSONObject ffContentPayload = payloads.getJSONObject("FIREFOX_ADDITIONAL_POLICY");
                    if (ffContentPayload.getInt("FFAudioCaptureAllowed") != -1) {
                        logdata.put("Audio Capture", ffContentPayload.getInt("FFAudioCaptureAllowed"));
                    }
                    if (ffContentPayload.getInt("FFVideoCaptureAllowed") != -1) {
                        logdata.put("Video Capture", ffContentPayload.getInt("FFVideoCaptureAllowed"));
                    }
                    break;
                }
                break;
            }
            // Each of the five values is read as an int and logged under its own URL label when it
            // is not -1.
            case "CHROME_CONTENT_URL_POLICY": {
                if (payloads.has("CHROME_CONTENT_URL_POLICY")) {
                    final JSONObject chromeContentURLPayload = payloads.getJSONObject("CHROME_CONTENT_URL_POLICY");
                    if (chromeContentURLPayload.getInt("AudioCaptureAllowedUrls") != -1) {
                        logdata.put("Audio Capture Allowed URLs", chromeContentURLPayload.getInt("AudioCaptureAllowedUrls"));
                    }
                    if (chromeContentURLPayload.getInt("VideoCaptureAllowedUrls") != -1) {
                        logdata.put("Video Capture Allowed URLS", chromeContentURLPayload.getInt("VideoCaptureAllowedUrls"));
                    }
                    if (chromeContentURLPayload.getInt("CookiesAllowedForUrls") != -1) {
                        logdata.put("Cookies Allowed URLS", chromeContentURLPayload.getInt("CookiesAllowedForUrls"));
                    }
                    if (chromeContentURLPayload.getInt("CookiesBlockedForUrls") != -1) {
                        logdata.put("Cookies Blocked URLS", chromeContentURLPayload.getInt("CookiesBlockedForUrls"));
                    }
                    if (chromeContentURLPayload.getInt("CookiesSessionOnlyForUrls") != -1) {
                        logdata.put("Cookies Session only Blocked URLS", chromeContentURLPayload.getInt("CookiesSessionOnlyForUrls"));
                    }
                    break;
                }
                break;
            }
            // The two plugin keys are read with optInt and a default of -1, so they may be missing
            // and are then skipped; getInt reads them again only after presence is confirmed.
            // Every other key in this section is required.
            case "CHROMIUM_EDGE_CONTENT_URL_POLICY": {
                if (payloads.has("CHROMIUM_EDGE_CONTENT_URL_POLICY")) {
                    final JSONObject edgeContentURLPayload = payloads.getJSONObject("CHROMIUM_EDGE_CONTENT_URL_POLICY");
                    if (edgeContentURLPayload.getInt("EdgeAudioCaptureAllowedUrls") != -1) {
                        logdata.put("Audio Capture Allowed URLs", edgeContentURLPayload.getInt("EdgeAudioCaptureAllowedUrls"));
                    }
                    if (edgeContentURLPayload.getInt("EdgeVideoCaptureAllowedUrls") != -1) {
                        logdata.put("Video Capture Allowed URLS", edgeContentURLPayload.getInt("EdgeVideoCaptureAllowedUrls"));
                    }
                    if (edgeContentURLPayload.optInt("EdgePluginsAllowedForUrls", -1) != -1) {
                        logdata.put("Plugins Capture Allowed URLS", edgeContentURLPayload.getInt("EdgePluginsAllowedForUrls"));
                    }
                    if (edgeContentURLPayload.optInt("EdgePluginsBlockedForUrls", -1) != -1) {
                        logdata.put("Plugins Capture Blocked URLS", edgeContentURLPayload.getInt("EdgePluginsBlockedForUrls"));
                    }
                    if (edgeContentURLPayload.getInt("EdgeCookiesAllowedForUrls") != -1) {
                        logdata.put("Cookies Allowed URLS", edgeContentURLPayload.getInt("EdgeCookiesAllowedForUrls"));
                    }
                    if (edgeContentURLPayload.getInt("EdgeCookiesBlockedForUrls") != -1) {
                        logdata.put("Cookies Blocked URLS", edgeContentURLPayload.getInt("EdgeCookiesBlockedForUrls"));
                    }
                    if (edgeContentURLPayload.getInt("EdgeCookiesSessionOnlyForUrls") != -1) {
                        logdata.put("Cookies Session only Blocked URLS", edgeContentURLPayload.getInt("EdgeCookiesSessionOnlyForUrls"));
                    }
                    break;
                }
                break;
            }
            case "FIREFOX_CONTENT_URL_POLICY": {
                if (payloads.has("FIREFOX_CONTENT_URL_POLICY")) {
                    final JSONObject ffContentURLPayload = payloads.getJSONObject("FIREFOX_CONTENT_URL_POLICY");
                    if (ffContentURLPayload.getInt("FFAudioCaptureAllowedUrls") != -1) {
                        logdata.put("Audio Capture Allowed URLs", ffContentURLPayload.getInt("FFAudioCaptureAllowedUrls"));
                    }
                    if (ffContentURLPayload.getInt("FFAudioCaptureBlockedUrls") != -1) {
                        logdata.put("Audio Capture blocked URLs", ffContentURLPayload.getInt("FFAudioCaptureBlockedUrls"));
                    }
                    if (ffContentURLPayload.getInt("FFVideoCaptureAllowedUrls") != -1) {
                        logdata.put("Video Capture Allowed URLS", ffContentURLPayload.getInt("FFVideoCaptureAllowedUrls"));
                    }
                    if (ffContentURLPayload.getInt("FFVideoCaptureBlockedUrls") != -1) {
                        logdata.put("Video Capture Blocked URLs", ffContentURLPayload.getInt("FFVideoCaptureBlockedUrls"));
                    }
                    break;
                }
                break;
            }
            // The whole proxy section is copied into logdata unchanged, with no -1 filtering.
            case "CHROME_PROXY_POLICY": {
                if (payloads.has("CHROME_PROXY_POLICY")) {
                    final JSONObject chromeProxyPayload = payloads.getJSONObject("CHROME_PROXY_POLICY");
                    logdata.put("Chrome or Edge Proxy Payload", chromeProxyPayload);
                    break;
                }
                break;
            }
            // As with the Chrome proxy case, the full section is stored under one label.
            case "FIREFOX_PROXY_PAYLOAD": {
                if (payloads.has("FIREFOX_PROXY_PAYLOAD")) {
                    final JSONObject ffProxyPayload = payloads.getJSONObject("FIREFOX_PROXY_PAYLOAD");
                    logdata.put("Firefox Proxy Payload", ffProxyPayload);
                    break;
                }
                break;
            }
            // Here "Enable Browser Extensions" is read as an int, unlike the string read in the
            // threat prevention case.
            case "IE_ADDON_PAYLOAD": {
                if (payloads.has("IE_ADDON_PAYLOAD")) {
                    final JSONObject ieaddonPayload = payloads.getJSONObject("IE_ADDON_PAYLOAD");
                    if (ieaddonPayload.getInt("Enable Browser Extensions") != -1) {
                        logdata.put("Enable Browser Extensions", ieaddonPayload.getInt("Enable Browser Extensions"));
                    }
                    // The doubled backslash is one literal backslash, so the key is
                    // FEATURE_RESTRICT_ACTIVEXINSTALL followed by a backslash and "(Reserved)".
                    if (ieaddonPayload.getInt("FEATURE_RESTRICT_ACTIVEXINSTALL\\(Reserved)") != -1) {
                        logdata.put("Restrict ActiveX Install", ieaddonPayload.getInt("FEATURE_RESTRICT_ACTIVEXINSTALL\\(Reserved)"));
                    }
                    if (ieaddonPayload.getInt("VersionCheckEnabled") != -1) {
                        logdata.put("Turn off Blocking of outdated activex", ieaddonPayload.getInt("VersionCheckEnabled"));
                    }
                    break;
                }
                break;
            }
            // The five security settings are each required and are added only when they are not
            // -1.
            case "CHROME_SECURITY_POLICY": {
                if (payloads.has("CHROME_SECURITY_POLICY")) {
                    final JSONObject chromeSecurityPayload = payloads.getJSONObject("CHROME_SECURITY_POLICY");
                    if (chromeSecurityPayload.getInt("AllowFileSelectionDialogs") != -1) {
                        logdata.put("File Selection Dialog", chromeSecurityPayload.getInt("AllowFileSelectionDialogs"));
                    }
                    if (chromeSecurityPayload.getInt("SafeBrowsingEnabled") != -1) {
                        logdata.put("Phishing", chromeSecurityPayload.getInt("SafeBrowsingEnabled"));
                    }
                    if (chromeSecurityPayload.getInt("BlockThirdPartyCookies") != -1) {
                        logdata.put("Cookies", chromeSecurityPayload.getInt("BlockThirdPartyCookies"));
                    }
                    if (chromeSecurityPayload.getInt("DisableSafeBrowsingProceedAnyway") != -1) {
                        logdata.put("Safe browsing proceed anyway", chromeSecurityPayload.getInt("DisableSafeBrowsingProceedAnyway"));
                    }
                    if (chromeSecurityPayload.getInt("SSLErrorOverrideAllowed") != -1) {
                        logdata.put("SSL error override", chromeSecurityPayload.getInt("SSLErrorOverrideAllowed"));
                    }
                    break;
                }
                break;
            }
            case "EDGE_SECURITY_POLICY": {
                if (payloads.has("EDGE_SECURITY_POLICY")) {
                    final JSONObject edgeSecurityPayload = payloads.getJSONObject("EDGE_SECURITY_POLICY");
                    if (edgeSecurityPayload.getInt("EdgeAutoFillEnabled") != -1) {
                        logdata.put("Auto Fill", edgeSecurityPayload.getInt("EdgeAutoFillEnabled"));
                    }
                    if (edgeSecurityPayload.getInt("EdgeAllowFileSelectionDialogs") != -1) {
                        logdata.put("File Selection Dialog", edgeSecurityPayload.getInt("EdgeAllowFileSelectionDialogs"));
                    }
                    if (edgeSecurityPayload.getInt("AllowSmartScreen") != -1) {
                        logdata.put("Phishing", edgeSecurityPayload.getInt("AllowSmartScreen"));
                    }
                    if (edgeSecurityPayload.getInt("EdgeBlockThirdPartyCookies") != -1) {
                        logdata.put("Cookies", edgeSecurityPayload.getInt("EdgeBlockThirdPartyCookies"));
                    }
                    if (edgeSecurityPayload.getInt("EdgeSSLErrorOverrideAllowed") != -1) {
                        logdata.put("SSL error override", edgeSecurityPayload.getInt("EdgeSSLErrorOverrideAllowed"));
                    }
                    break;
                }
                break;
            }
            // CheckExeSignatures is the only string-compared field in this section; the key with
            // "\\(Reserved)" contains one literal backslash.
            case "IE_SECURITY_PAYLOAD": {
                if (payloads.has("IE_SECURITY_PAYLOAD")) {
                    final JSONObject ieSecurityPayload = payloads.getJSONObject("IE_SECURITY_PAYLOAD");
                    if (ieSecurityPayload.getInt("PreventIgnoreCertErrors") != -1) {
                        logdata.put("Prevent Ignoring Cert errors", ieSecurityPayload.getInt("PreventIgnoreCertErrors"));
                    }
                    if (!"-1".equals(ieSecurityPayload.getString("CheckExeSignatures"))) {
                        logdata.put("Check exe sign", ieSecurityPayload.getString("CheckExeSignatures"));
                    }
                    if (ieSecurityPayload.getInt("RunInvalidSignatures") != -1) {
                        logdata.put("Run invalid sign", ieSecurityPayload.getInt("RunInvalidSignatures"));
                    }
                    if (ieSecurityPayload.getInt("WarnOnBadCertRecving") != -1) {
                        logdata.put("Warn on bad cert recving", ieSecurityPayload.getInt("WarnOnBadCertRecving"));
                    }
                    if (ieSecurityPayload.getInt("FEATURE_RESTRICT_FILEDOWNLOAD\\(Reserved)") != -1) {
                        logdata.put("Restrict File Download", ieSecurityPayload.getInt("FEATURE_RESTRICT_FILEDOWNLOAD\\(Reserved)"));
                    }
                    if (ieSecurityPayload.getInt("SecureProtocols") != -1) {
                        logdata.put("Secure protocols", ieSecurityPayload.getInt("SecureProtocols"));
                    }
                    break;
                }
                break;
            }
            // One section serves both browsers. If the Edge-prefixed certificate key is present,
            // only the Edge pair is logged and the Chrome keys are ignored. Otherwise, if the
            // Chrome key is present, the Chrome pair is logged, and both pairs use the same
            // labels. When neither key exists, nothing is added.
            case "CHROME_SECURITY_URL_POLICY": {
                if (payloads.has("CHROME_SECURITY_URL_POLICY")) {
                    final JSONObject edgeandChromeSecurityURLPayload = payloads.getJSONObject("CHROME_SECURITY_URL_POLICY");
                    if (edgeandChromeSecurityURLPayload.has("EdgeAutoSelectCertificateForUrls")) {
                        if (edgeandChromeSecurityURLPayload.getInt("EdgeAutoSelectCertificateForUrls") != -1) {
                            logdata.put("Auto select cert for urls", edgeandChromeSecurityURLPayload.getInt("EdgeAutoSelectCertificateForUrls"));
                        }
                        if (edgeandChromeSecurityURLPayload.getInt("EdgeCertificateTransparencyEnforcementDisabledForUrls") != -1) {
                            logdata.put("Cert transparency enforcement disabled", edgeandChromeSecurityURLPayload.getInt("EdgeCertificateTransparencyEnforcementDisabledForUrls"));
                        }
                        break;
                    }
                    if (edgeandChromeSecurityURLPayload.has("AutoSelectCertificateForUrls")) {
                        if (edgeandChromeSecurityURLPayload.getInt("AutoSelectCertificateForUrls") != -1) {
                            logdata.put("Auto select cert for urls", edgeandChromeSecurityURLPayload.getInt("AutoSelectCertificateForUrls"));
                        }
                        if (edgeandChromeSecurityURLPayload.getInt("CertificateTransparencyEnforcementDisabledForUrls") != -1) {
                            logdata.put("Cert transparency enforcement disabled", edgeandChromeSecurityURLPayload.getInt("CertificateTransparencyEnforcementDisabledForUrls"));
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // Reached after every case, and also when no case matched. It writes the string form of
        // logdata under the "Browser_Security" category with the caller's operation at INFO.
        SecurityOneLineLogger.log("Browser_Security", operation, String.valueOf(logdata), Level.INFO);
    }
}
