/*
 * Writes Edge proxy settings for macOS into the dictionary of an inner IOSPayload built with
 * "com.microsoft.Edge", and getPayloadArray returns just that inner payload. Numeric settings are
 * stored as decimal strings, while the mode, PAC URL and server are stored as given.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeProxyPayload extends IOSPayload{

	IOSPayload payload=null;

	public MacChromiumEdgeProxyPayload(int payloadVersion,String payloadOrganization,String payloadIdentifier, String payloadDisplayName) {
		payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);	
	}
	
	public void setMaxConnectionsPerProxy(Integer value) throws JSONException {
		// String.valueOf gives "8" for 8 and "null" for a null Integer.
		payload.getPayloadDict().put("MaxConnectionsPerProxy",String.valueOf(value));
	}


	public void setProxyBypassList(Long value) throws JSONException {
		// The Long is stored as its decimal string, for example 42 as "42".
		payload.getPayloadDict().put("ProxyBypassList",String.valueOf(value));
	}


	public void setProxyMode(String value) throws JSONException {
		payload.getPayloadDict().put("ProxyMode",value);
	}


	public void setProxyPacUrl(String value) throws JSONException {
		payload.getPayloadDict().put("ProxyPacUrl",value);	
	}
	
	public void setProxyServer(String value) throws JSONException {
		payload.getPayloadDict().put("ProxyServer",value);
	}
	

	public void setWPADQuickCheckEnabled(Integer value) throws JSONException {
		// Stored as text too, so 1 is written as "1", not as a boolean.
		payload.getPayloadDict().put("WPADQuickCheckEnabled",String.valueOf(value));

	}


	public IOSPayload[] getPayloadArray(){
		return new IOSPayload[]{payload};	
	}

}
