/*
 * Maps the integer columns of each ChromeSecurityRestriction row, plus the ClearBrowsingDataOnExit
 * policy keys, onto a Chrome security restriction payload labelled from ConfigData. For each row a
 * new payload is created and given either the clear-on-exit list or the marker -1. Each non-null
 * integer is then passed to its setter, the content is finalised and the UUID is applied. With
 * several rows only the last payload is returned; with none, null.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeSecuritySettingPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DO2ChromeSecurityPayload {
	public CommonPayload createPayload(DataObject dO) {
		ChromeSecuritySettingPayload chromeSecuritySettingPayload = null;
		try {
			Iterator rows = dO.getRows("ChromeSecurityRestriction");
			Row configDataRow = dO.getRow("ConfigData");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// The row's CONFIG_DATA_ITEM_ID is kept for the payload UUID that is set at the
				// end of the loop.
				Long uuid = (Long) row.get("CONFIG_DATA_ITEM_ID");

				// Each of these columns may be null; the checks below decide whether its setter is
				// called.
				Integer allowAutoFillChrome = (Integer) row.get("AUTO_FILL_ENABLED");
				
				Integer developerToolsDisabled = (Integer) row.get("DEVELOPER_TOOLS_DISABLED");
				Integer disableScreenshots = (Integer) row.get("DISABLE_SCREENSHOTS");
				Integer incognitoModeAvailability = (Integer) row.get("INCOGNITO_MODE_AVAILABILITY");
				
				Integer safeBrowsingEnabled = (Integer) row.get("SAFE_BROWSING_ENABLED");
				Integer printingEnabled = (Integer) row.get("PRINTING_ENABLED");
				Integer syncDisabled = (Integer) row.get("SYNC_DISABLED");

				Integer sslErrorOverrideAllowed = (Integer) row.get("SSL_ERROR_OVERRIDE_ALLOWED");
				Integer enableMediaRouter = (Integer) row.get("ENABLE_MEDIA_ROUTER");
				Integer showCastIconInToolbar = (Integer) row.get("SHOW_CAST_ICON_IN_TOOLBAR");
				Integer disableSafeBrowsingProceedAnyway = (Integer) row.get("DISABLE_SAFE_BROWSING_PROCEED_ANYWAY");
				Integer allowFileSelectionDialogs = (Integer) row.get("ALLOW_FILE_SELECTION_DIALOGS");
				
				Integer blockThirdPartyCookies = (Integer) row.get("BLOCK_THIRDPARTY_COOKIES");
				Integer disable3DAPIs = (Integer) row.get("DISABLE_3D_APIS");
				Integer forceGoogleSafeSearch = (Integer) row.get("FORCE_GOOGLE_SAFE_SEARCH");
				Integer forceYouTubeRestrict = (Integer) row.get("FORCE_YOUTUBE_RESTRICT");
				Integer hardwareAccelerationModeEnabled = (Integer) row.get("HARDWARE_ACCELERATION_MODE_ENABLED");
				Integer savingBrowserHistoryDisabled = (Integer) row.get("SAVING_BROWSER_HISTORY_DISABLED");
				Integer taskManagerEndProcessEnabled = (Integer) row.get("TASK_MANAGER_END_PROCESS_ENABLED");
				Integer googleUpdate = (Integer) row.get("GOOGLE_UPDATE");
				Integer allowInstallChromeDev = (Integer) row.get("ALLOW_INSTALL_CHROME_DEV");
				Integer allowInstallChromeBeta = (Integer) row.get("ALLOW_INSTALL_CHROME_BETA");
				// All columns are read before this row's payload exists, so a failed cast on any
				// of them jumps to the catch before that payload is built.
				Integer allowInstallChromeCanary = (Integer) row.get("ALLOW_INSTALL_CHROME_CANARY");
				//Multi value fields
				JSONArray clearBrowDataExitSettings = new JSONArray();
				// All ClearBrowsingDataOnExit rows in the data object are read without filtering
				// by this row's id, so every restriction row gets the same list.
				Iterator subrows = dO.getRows("ClearBrowsingDataOnExit");
				while (subrows.hasNext()) {
					Row row1 = (Row) subrows.next();
					// Each row contributes its POLICY_KEY string, and repeated keys are appended
					// again, since a JSONArray keeps duplicates.
					clearBrowDataExitSettings.put(row1.getString("POLICY_KEY"));
				}
				// The label comes from the one ConfigData row and so is identical for every
				// restriction row.
				String LABEL = (String) configDataRow.get("LABEL");

				// A fresh payload per row means settings never carry over from an earlier row;
				// only the last row's payload survives the loop.
				chromeSecuritySettingPayload = new ChromeSecuritySettingPayload("1.0", LABEL,
						"com.me.bmp.server.payload.chrome.ChromeSecuritySettingPayload", "Security Restriction Payload");

				// The array is always created above, so in practice only its length decides. Two
				// keys pass a two-element array, while no keys pass -1 instead of an empty array.
				if(clearBrowDataExitSettings != null && clearBrowDataExitSettings.length()>0) {
					chromeSecuritySettingPayload.setClearBrowsingDataOnExitList(clearBrowDataExitSettings);
				}else {
				    chromeSecuritySettingPayload.setClearBrowsingDataOnExitList(-1);
				}

				// For a null column the setter is not called, so the new payload gets nothing for
				// that setting.
				if(allowAutoFillChrome!=null) {
					chromeSecuritySettingPayload.setAllowAutoFillChrome(allowAutoFillChrome);
				}
				if(developerToolsDisabled!=null) {
				    chromeSecuritySettingPayload.setDeveloperToolsDisabled(developerToolsDisabled);
				}
				if(disableScreenshots!=null) {
				    chromeSecuritySettingPayload.setDisableScreenshots(disableScreenshots);
				}
				if(incognitoModeAvailability!=null) {
					chromeSecuritySettingPayload.setIncognitoModeAvailability(incognitoModeAvailability);
				}
				if(safeBrowsingEnabled!=null) {
					chromeSecuritySettingPayload.setSafeBrowsingEnabled(safeBrowsingEnabled);
				}
				if(printingEnabled!=null) {
					chromeSecuritySettingPayload.setPrintingEnabled(printingEnabled);
				}
				if(syncDisabled!=null) {
					chromeSecuritySettingPayload.setSyncDisabled(syncDisabled);
				}
				if(sslErrorOverrideAllowed!=null) {
					chromeSecuritySettingPayload.setSSLErrorOverrideAllowed(sslErrorOverrideAllowed);
				}
				if(enableMediaRouter!=null) {
					chromeSecuritySettingPayload.setEnableMediaRouter(enableMediaRouter);
				}
				if(showCastIconInToolbar!=null) {
					chromeSecuritySettingPayload.setShowCastIconInToolbar(showCastIconInToolbar);
				}
				if(disableSafeBrowsingProceedAnyway!=null) {
					chromeSecuritySettingPayload.setDisableSafeBrowsingProceedAnyway(disableSafeBrowsingProceedAnyway);
				}
				if(allowFileSelectionDialogs!=null) {
					chromeSecuritySettingPayload.setAllowFileSelectionDialogs(allowFileSelectionDialogs);
				}
				if(blockThirdPartyCookies!=null) {
                    chromeSecuritySettingPayload.setBlockThirdPartyCookies(blockThirdPartyCookies);
                }
				if(disable3DAPIs!=null) {
                    chromeSecuritySettingPayload.setDisable3DAPIs(disable3DAPIs);
                }
				if(forceGoogleSafeSearch!=null) {
                    chromeSecuritySettingPayload.setForceGoogleSafeSearch(forceGoogleSafeSearch);
                }
				if(forceYouTubeRestrict!=null) {
                    chromeSecuritySettingPayload.setForceYouTubeRestrict(forceYouTubeRestrict);
                }
				if(hardwareAccelerationModeEnabled!=null) {
                    chromeSecuritySettingPayload.setHardwareAccelerationModeEnabled(hardwareAccelerationModeEnabled);
                }
				if(savingBrowserHistoryDisabled!=null) {
                    chromeSecuritySettingPayload.setSavingBrowserHistoryDisabled(savingBrowserHistoryDisabled);
                }
				if(taskManagerEndProcessEnabled!=null) {
                    chromeSecuritySettingPayload.setTaskManagerEndProcessEnabled(taskManagerEndProcessEnabled);
                }
				if(googleUpdate!=null) {
				    chromeSecuritySettingPayload.setGoogleUpdates(googleUpdate);
				}
				if(allowInstallChromeDev!=null) {
                    chromeSecuritySettingPayload.setAllowInstallChromeDev(allowInstallChromeDev);
                }
				if(allowInstallChromeBeta!=null) {
                    chromeSecuritySettingPayload.setAllowInstallChromeBeta(allowInstallChromeBeta);
                }
				if(allowInstallChromeCanary!=null) {
                    chromeSecuritySettingPayload.setAllowInstallChromeCanary(allowInstallChromeCanary);
                }
				
				// Content is finalised only after the clear-on-exit list and every non-null
				// setting have been set.
				chromeSecuritySettingPayload.setPayloadContent();

				// The UUID is set last, once per row, on the payload that the next row would
				// replace.
				chromeSecuritySettingPayload.setPayloadUUID(uuid);

			}
		} catch (Exception e) {
			// The failure is logged, and the payload built so far, or null if none was created,
			// is returned.
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeSecurityPayload", e);
		}
		return chromeSecuritySettingPayload;
	}
}
