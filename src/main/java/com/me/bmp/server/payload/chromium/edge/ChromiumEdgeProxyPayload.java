/*
 * Gathers Edge proxy settings into a local JSONObject registered under the CHROME_PROXY_POLICY
 * type. setPayloadContent() hands that object to CommonPayload's setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeProxyPayload extends CommonPayload {
	
	JSONObject payload=new JSONObject();

	public ChromiumEdgeProxyPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		
		super(payloadVersion,"CHROME_PROXY_POLICY", payloadIdentifier, payloadDisplayName);
		
	}
	
	public void setProxyBypassList(Long value) throws JSONException {
		// The Long is written as its decimal string, so 42 becomes "42" and null becomes "null".
		payload.put("EdgeProxyBypassList",String.valueOf(value));
	}


	public void setProxyMode(String value) throws JSONException {
		// org.json removes a key when it is put with a null value, so a null mode clears any
		// earlier EdgeProxyMode.
		payload.put("EdgeProxyMode",value);
	}
	

	public void setProxyPacUrl(String value) throws JSONException {
		payload.put("EdgeProxyPacUrl",value);

	}
	

	public void setProxyServer(String value) throws JSONException {
		payload.put("EdgeProxyServer",value);

	}

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}

}
