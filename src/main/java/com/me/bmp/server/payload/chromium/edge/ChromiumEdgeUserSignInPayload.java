/*
 * Gathers Edge sign-in and profile settings into a local JSONObject, which setPayloadContent()
 * passes to CommonPayload's setPayloadContent(JSONObject). Unlike MacChromiumSignInPayload, the
 * Integer switches are kept as decimal strings, so 1 is stored as "1" rather than as true.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeUserSignInPayload extends CommonPayload{
	
	JSONObject payload=new JSONObject();
	
	public ChromiumEdgeUserSignInPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		
		super(payloadVersion,"CHROMIUM_EDGE_USER_SIGN_IN_POLICY", payloadIdentifier, payloadDisplayName);
		
	}
	

	public void setAddPerson(Integer value) throws JSONException {
		// There is no mapping to boolean: 0, 1 and 2 are stored as "0", "1" and "2", and null as
		// "null".
		payload.put("EdgeBrowserAddPersonEnabled", String.valueOf(value));
	}

	public void setBrowserSignin(Integer value) throws JSONException {
		payload.put("EdgeBrowserSignIn", String.valueOf(value));
	}

	public void setGuestMode(Integer value) throws JSONException {
		payload.put("EdgeBrowserGuestModeEnabled", String.valueOf(value));
	}

	public void setForceEphemeral(Integer value) throws JSONException { 
		payload.put("EdgeForceEphemeralProfiles", String.valueOf(value));		
	}

	public void setSignInPattern(String value) throws JSONException {
		// Stored as given; a null pattern removes EdgeSignInPattern under org.json's put rules.
		payload.put("EdgeSignInPattern",value);
	}
	

	public void setDownloadDirectory(String value) throws JSONException {
		payload.put("EdgeDownloadDirectory",value);
	}
	

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}

	public void setConsumerAccount(String value) {
		// Stored as given; a null value removes EdgeAllowedDomainsForApps under org.json's put
		// rules.
		payload.put("EdgeAllowedDomainsForApps", value);
	}
	
}
