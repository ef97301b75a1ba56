/*
 * Collects Chrome sign-in, profile and download policy values and attaches them under
 * CHROME_USER_SIGN_IN_POLICY when setPayloadContent() runs. Integer flags are stored as decimal
 * text. The sign-in pattern, download directory and domain values are stored unchanged.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeSignInPayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public ChromeSignInPayload(String payloadVersion, String label, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "CHROME_USER_SIGN_IN_POLICY", payloadIdentifier, payloadDisplayName);
	}

	public void setAddPerson(Integer value) throws JSONException {
		// The flag is stored as text, so 0 becomes "0" under BrowserAddPersonEnabled.
		payload.put("BrowserAddPersonEnabled", String.valueOf(value));
	}

	public void setBrowserSignin(Integer value) throws JSONException {
		payload.put("BrowserSignin", String.valueOf(value));
	}

	public void setGuestMode(Integer value) throws JSONException {
		payload.put("BrowserGuestModeEnabled", String.valueOf(value));
	}

	public void setForceEphemeral(Integer value) throws JSONException {
		payload.put("ForceEphemeralProfiles", String.valueOf(value));
	}

	public void setSignInPattern(String value) throws JSONException {
		payload.put("RestrictSigninToPattern", value);
	}

	public void setDownloadDirectory(String value) throws JSONException {
		payload.put("DownloadDirectory", value);
	}

	public void setConsumerAccount(String value) throws JSONException {
		// The method name and key differ: the string goes unchanged under AllowedDomainsForApps.
		payload.put("AllowedDomainsForApps", value);
	}

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}
}
