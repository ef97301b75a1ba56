/*
 * Gathers Chrome security, privacy and update policy values in one JSON object that all the
 * setters share, then setPayloadContent() places that object under CHROME_SECURITY_POLICY in the
 * payload. Integer setters store each value as its decimal text under the Chromium policy name.
 * Five keys start preset and are overwritten when their setter runs; every other key appears only
 * once its setter has been called.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chrome security settings, stored as text under the Chromium policy names. The keys that the
 * audit log reads hold "-1" until set.
 */
public class ChromeSecuritySettingPayload extends CommonPayload {

	/**
	 * Each of these five keys has its own setter, which replaces the "-1" in place, so a key never
	 * appears twice.
	 */
	JSONObject payload = new JSONObject().put("AllowFileSelectionDialogs", "-1").put("SafeBrowsingEnabled", "-1").put("BlockThirdPartyCookies", "-1")
			.put("DisableSafeBrowsingProceedAnyway", "-1").put("SSLErrorOverrideAllowed", "-1");

	public ChromeSecuritySettingPayload(String payloadVersion, String label, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "CHROME_SECURITY_POLICY", payloadIdentifier, payloadDisplayName);
	}

	/**
	 * The data types to clear on exit, or -1 for none.
	 */
	public void setClearBrowsingDataOnExitList(Object value) throws JSONException {
		// The value is stored as passed, without conversion to text, so a list or the number -1
		// keeps its own JSON type, unlike the values the other setters write.
		payload.put("ClearBrowsingDataOnExitList", value);
	}

	public void setAllowAutoFillChrome(Integer value) throws JSONException {
		// The method and key names differ here: this setter writes AutoFillEnabled, so 1 is stored
		// as "1" under that key.
		payload.put("AutoFillEnabled", String.valueOf(value));
	}

	public void setDeveloperToolsDisabled(Integer value) throws JSONException {
		payload.put("DeveloperToolsDisabled", String.valueOf(value));
	}

	public void setDisableScreenshots(Integer value) throws JSONException {
		payload.put("DisableScreenshots", String.valueOf(value));
	}

	public void setIncognitoModeAvailability(Integer value) throws JSONException {
		// Whatever number is passed is stored as text; no range check is made here.
		payload.put("IncognitoModeAvailability", String.valueOf(value));
	}

	public void setSafeBrowsingEnabled(Integer value) throws JSONException {
		payload.put("SafeBrowsingEnabled", String.valueOf(value));
	}

	public void setPrintingEnabled(Integer value) throws JSONException {
		payload.put("PrintingEnabled", String.valueOf(value));
	}

	public void setSyncDisabled(Integer value) throws JSONException {
		payload.put("SyncDisabled", String.valueOf(value));
	}

	public void setSSLErrorOverrideAllowed(Integer value) throws JSONException {
		payload.put("SSLErrorOverrideAllowed", String.valueOf(value));
	}

	public void setEnableMediaRouter(Integer value) throws JSONException {
		payload.put("EnableMediaRouter", String.valueOf(value));
	}

	public void setShowCastIconInToolbar(Integer value) throws JSONException {
		payload.put("ShowCastIconInToolbar", String.valueOf(value));
	}

	public void setDisableSafeBrowsingProceedAnyway(Integer value) throws JSONException {
		payload.put("DisableSafeBrowsingProceedAnyway", String.valueOf(value));
	}

	public void setAllowFileSelectionDialogs(Integer value) throws JSONException {
		payload.put("AllowFileSelectionDialogs", String.valueOf(value));
	}

	public void setBlockThirdPartyCookies(Integer value) throws JSONException {
		payload.put("BlockThirdPartyCookies", String.valueOf(value));
	}

	public void setDisable3DAPIs(Integer value) throws JSONException {
		payload.put("Disable3DAPIs", String.valueOf(value));
	}

	public void setForceGoogleSafeSearch(Integer value) throws JSONException {
		payload.put("ForceGoogleSafeSearch", String.valueOf(value));
	}

	public void setForceYouTubeRestrict(Integer value) throws JSONException {
		payload.put("ForceYouTubeRestrict", String.valueOf(value));
	}

	public void setHardwareAccelerationModeEnabled(Integer value) throws JSONException {
		payload.put("HardwareAccelerationModeEnabled", String.valueOf(value));
	}

	public void setSavingBrowserHistoryDisabled(Integer value) throws JSONException {
		payload.put("SavingBrowserHistoryDisabled", String.valueOf(value));
	}

	public void setTaskManagerEndProcessEnabled(Integer value) throws JSONException {
		payload.put("TaskManagerEndProcessEnabled", String.valueOf(value));
	}

	public void setGoogleUpdates(Integer value) throws JSONException {
		// The method name is plural, but it writes the singular key GoogleUpdate.
		payload.put("GoogleUpdate", String.valueOf(value));
	}

	public void setAllowInstallChromeDev(Integer value) throws JSONException {
		payload.put("AllowInstallChromeDev", String.valueOf(value));
	}

	public void setAllowInstallChromeBeta(Integer value) throws JSONException {
		payload.put("AllowInstallChromeBeta", String.valueOf(value));
	}

	public void setAllowInstallChromeCanary(Integer value) throws JSONException {
		payload.put("AllowInstallChromeCanary", String.valueOf(value));
	}

	@Override
	public void setPayloadContent() throws JSONException {
		// Puts the shared object under the CHROME_SECURITY_POLICY key through CommonPayload,
		// replacing any content set there before.
		setPayloadContent(payload);
	}
}
