/*
 * Writes Edge legacy cookie and TLS settings into the dictionary of an inner IOSPayload built with
 * "com.microsoft.Edge". getPayloadArray returns that inner payload alone.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeLegacyPayload extends IOSPayload{

	IOSPayload payload=null;

	public MacChromiumEdgeLegacyPayload(int payloadVersion,String payloadOrganization,String payloadIdentifier, String payloadDisplayName) {
		payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);	
	}
	

	public void setSameSiteCookieBehavior(Integer value) throws JSONException {				
		// Stored as a string, so 1 becomes "1" and null becomes "null".
		payload.getPayloadDict().put("LegacySameSiteCookieBehaviorEnabled",String.valueOf(value));

	}


	public void setURLSpecificSameSiteCookieBehavior(Object value) throws JSONException {
		payload.getPayloadDict().put("LegacySameSiteCookieBehaviorEnabledForDomainList",value);

	}
	

	public void setSSLVersionMin(String value) throws JSONException {
		// Empty text leaves SSLVersionMin untouched, and a null value throws NullPointerException.
		if(!value.isEmpty()) {
			payload.getPayloadDict().put("SSLVersionMin",value);
		}

	}
	

	public IOSPayload[] getPayloadArray(){
		return new IOSPayload[]{payload};	
	}


}
