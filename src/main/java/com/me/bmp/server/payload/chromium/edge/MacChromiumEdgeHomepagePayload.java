/*
 * Builds Edge homepage and startup settings for macOS by writing into the dictionary of an inner
 * IOSPayload. That inner payload is created with the fixed string "com.microsoft.Edge" as its
 * second argument. getPayloadArray returns a one-element array holding the inner payload, not this
 * object.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeHomepagePayload extends IOSPayload{

	IOSPayload payload=null;

	public MacChromiumEdgeHomepagePayload(int payloadVersion,String payloadOrganization,String payloadIdentifier, String payloadDisplayName) {
		payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);	
	}



	public void setHomepageIsNewTabPage(Integer value) throws JSONException {
		boolean val =false;
		// Only 1 gives true; 0 or 2 give false, and a null Integer throws NullPointerException on
		// unboxing.
		if(value == 1){
			val =true;
		}
		payload.getPayloadDict().put("HomepageIsNewTabPage",val);
	}

	public void setHomepageLocation(String value) throws JSONException {
		payload.getPayloadDict().put("HomepageLocation",value);
	}

	public void setRestoreOnStartup(Integer value) throws JSONException {
		// Kept as an Integer, converted to neither a string nor a boolean.
		payload.getPayloadDict().put("RestoreOnStartup",value);
	}


	public void setRestoreOnStartupURLs(Object startUpUrlArray) throws JSONException {	
		payload.getPayloadDict().put("RestoreOnStartupURLs",startUpUrlArray);
	}



	public IOSPayload[] getPayloadArray(){
		return new IOSPayload[]{payload};	
	}

}
