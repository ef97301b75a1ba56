/*
 * Collects sign-in and profile settings for a macOS Chromium profile. Each setter forwards its
 * value under a fixed key into a ChromiumIOSPayload created in the constructor. Integer switches
 * become booleans, where only 1 maps to true, and the other values pass through unchanged.
 * getPayloadArray returns the wrapped payload's array rather than anything built by this object's
 * own IOSPayload base.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumSignInPayload extends IOSPayload{
	
	/**
	 * Receives every property set here; it is created in the constructor and read by
	 * getPayloadArray.
	 */
	ChromiumIOSPayload payload=null;
	
	public MacChromiumSignInPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName); 
		
	}
	
	public void setAddPerson(Integer value) throws JSONException {
		boolean val = false;
		// Comparing the Integer with 1 unboxes it, so 1 gives true, 0 or 2 give false, and a null
		// value throws NullPointerException; the same check is used for guest mode and ephemeral
		// profiles.
		if(value == 1){
			val =true;
		}
		payload.setProperty("BrowserAddPersonEnabled",val);		
	}
	
	public void setBrowserSignin(Integer value) throws JSONException {
		// Passed through as the Integer itself, unlike the three switch setters that convert to
		// boolean.
		payload.setProperty("BrowserSignIn",value);		
	}
	

	public void setGuestMode(Integer value) throws JSONException {
		boolean val = false;
		if(value == 1){
			val =true;
		}
		payload.setProperty("BrowserGuestModeEnabled",val);
		
	}
	
	public void setForceEphemeral(Integer value) throws JSONException {
		boolean val = false;
		if(value == 1){
			val =true;
		}
		payload.setProperty("ForceEphemeralProfiles",val);	
	}
	
	public void setSignInPattern(String value) throws JSONException {
		payload.setProperty("RestrictSigninToPattern", value);
	}
	
	public void setDownloadDirectory(String value) throws JSONException {
			payload.setProperty("DownloadDirectory", value);
	}
	
	public void setConsumerAccount(String value) {
		payload.setProperty("AllowedDomainsForApps",value);
	}
	
	@Override
	public IOSPayload[] getPayloadArray() {
			return payload.getPayloadArray();
	}

}
