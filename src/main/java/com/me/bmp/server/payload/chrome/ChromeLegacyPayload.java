/*
 * Collects the legacy same-site cookie domain list and the minimum SSL version, and attaches them
 * under CHROME_LEGACY_POLICY when setPayloadContent() runs.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeLegacyPayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public ChromeLegacyPayload(String payloadVersion, String label, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "CHROME_LEGACY_POLICY", payloadIdentifier, payloadDisplayName);
	}

	/**
	 * A site group id as text, or the list of site URLs.
	 */
	public void setURLSpecificSameSiteCookieBehavior(Object value) throws JSONException {
		payload.put("LegacySameSiteCookieBehaviorEnabledForDomainList", value);
	}

	public void setSSLVersionMin(String value) throws JSONException {
		// value must be non-null; an empty string leaves SSLVersionMin out of the content
		// altogether.
		if (!value.isEmpty()) {
			payload.put("SSLVersionMin", value);
		}
	}

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}
}
