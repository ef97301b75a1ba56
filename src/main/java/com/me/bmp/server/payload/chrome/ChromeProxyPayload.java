/*
 * Collects Chrome proxy settings in one JSON object and attaches it under CHROME_PROXY_POLICY when
 * setPayloadContent() runs. The mode, PAC URL and server strings are stored as given.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeProxyPayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public ChromeProxyPayload(String payloadVersion, String label, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "CHROME_PROXY_POLICY", payloadIdentifier, payloadDisplayName);
	}

	public void setProxyBypassList(Long value) throws JSONException {
		// The bypass list arrives as a Long and is stored as its decimal text: 42 becomes "42",
		// and null becomes "null".
		payload.put("ProxyBypassList", String.valueOf(value));
	}

	public void setProxyMode(String value) throws JSONException {
		payload.put("ProxyMode", value);
	}

	public void setProxyPacUrl(String value) throws JSONException {
		payload.put("ProxyPacUrl", value);
	}

	public void setProxyServer(String value) throws JSONException {
		payload.put("ProxyServer", value);
	}

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}
}
