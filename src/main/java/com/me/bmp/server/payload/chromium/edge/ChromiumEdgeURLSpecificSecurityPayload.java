/*
 * Holds two URL-scoped Edge certificate settings in a local JSONObject under the
 * CHROME_SECURITY_URL_POLICY type. Each Long is stored as its decimal string, and
 * setPayloadContent() hands the object to CommonPayload's setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeURLSpecificSecurityPayload extends CommonPayload {
	
	JSONObject payload=new JSONObject();

	public ChromiumEdgeURLSpecificSecurityPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		
		super(payloadVersion,"CHROME_SECURITY_URL_POLICY", payloadIdentifier, payloadDisplayName);
		
	}
	

	public void setSelectCertificate(Long value) throws JSONException {
		payload.put("EdgeAutoSelectCertificateForUrls",String.valueOf(value));
	}


	public void setCertificateTransportEnforcement(Long value) throws JSONException {
		// The value lands under EdgeCertificateTransparencyEnforcementDisabledForUrls; a Long 3 is
		// stored as "3".
		payload.put("EdgeCertificateTransparencyEnforcementDisabledForUrls",String.valueOf(value));
	}
	

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);	
	}

}
