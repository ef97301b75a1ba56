/*
 * Gathers Edge legacy settings into a local JSONObject, which setPayloadContent() hands to
 * CommonPayload's setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeLegacyPayload extends CommonPayload {
	
	JSONObject payload=new JSONObject();

	public ChromiumEdgeLegacyPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		
		super(payloadVersion,"CHROMIUM_EDGE_LEGACY_POLICY", payloadIdentifier, payloadDisplayName);
		
	}

	public void setURLSpecificSameSiteCookieBehavior(Object value) throws JSONException {
		payload.put("EdgeLegacySameSiteCookieBehaviorEnabledForDomainList",value);
	}


	public void setSSLVersionMin(String value) throws JSONException {
		// An empty string leaves EdgeSSLVersionMin unset or at its earlier value, and a null value
		// throws NullPointerException here.
		if(!value.isEmpty()) {
			payload.put("EdgeSSLVersionMin",value);
		}
	}
	

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}

}
