/*
 * Collects Chrome default content settings in one JSON object that every setter writes to.
 * setPayloadContent() then puts that object under the CHROME_ADDITIONAL_POLICY key of the payload.
 * Each Integer setter stores its value as decimal text under the Chromium policy name, and a later
 * call replaces the earlier value.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chrome default content settings, stored as text under the Chromium policy names. The keys that
 * the audit log reads hold "-1" until set.
 */
public class ChromeContentPayload extends CommonPayload {

	/**
	 * Shared by every setter and handed whole to setPayloadContent. A setting whose setter is
	 * never called stays out of the content, apart from these three preset keys.
	 */
	JSONObject payload = new JSONObject().put("DefaultCookiesSetting", "-1").put("AudioCaptureAllowed", "-1").put("VideoCaptureAllowed", "-1");

	public ChromeContentPayload(String payloadVersion, String label, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "CHROME_ADDITIONAL_POLICY", payloadIdentifier, payloadDisplayName);
	}

	public void setCookiesSettings(Integer value) throws JSONException {
		// String.valueOf turns 2 into "2"; a null Integer becomes the text "null" rather than
		// removing the key.
		payload.put("DefaultCookiesSetting", String.valueOf(value));
	}

	public void setJavaScriptSettings(Integer value) throws JSONException {
		payload.put("DefaultJavaScriptSetting", String.valueOf(value));
	}

	public void setGeolocationSettings(Integer value) throws JSONException {
		payload.put("DefaultGeolocationSetting", String.valueOf(value));
	}

	public void setImageSettings(Integer value) throws JSONException {
		payload.put("DefaultImagesSetting", String.valueOf(value));
	}

	public void setNotificationSettings(Integer value) throws JSONException {
		payload.put("DefaultNotificationsSetting", String.valueOf(value));
	}

	public void setDefaultPopUpsSettings(Integer value) throws JSONException {
		payload.put("DefaultPopupsSetting", String.valueOf(value));
	}

	public void setDefaultBluetoothGuard(Integer value) throws JSONException {
		payload.put("DefaultWebBluetoothGuardSetting", String.valueOf(value));
	}

	public void setAudioCapture(Integer value) throws JSONException {
		payload.put("AudioCaptureAllowed", String.valueOf(value));
	}

	public void setVideoCapture(Integer value) throws JSONException {
		payload.put("VideoCaptureAllowed", String.valueOf(value));
	}

	@Override
	public void setPayloadContent() throws JSONException {
		// Overrides the empty base method so that a caller holding a CommonPayload gets these
		// settings attached under the PayloadType key.
		setPayloadContent(payload);
	}
}
