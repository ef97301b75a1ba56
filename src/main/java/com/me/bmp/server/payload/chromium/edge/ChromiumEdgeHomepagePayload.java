/*
 * Collects Edge homepage and startup settings into a local JSONObject. When setPayloadContent() is
 * called, that object is passed to the inherited setPayloadContent(JSONObject) of CommonPayload.
 * Integer settings are stored as decimal strings, while string and list values are stored as
 * given.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeHomepagePayload extends CommonPayload {
	
	JSONObject payload=new JSONObject();

	public ChromiumEdgeHomepagePayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		
		super(payloadVersion,"CHROMIUM_EDGE_HOMEPAGE_POLICY", payloadIdentifier, payloadDisplayName);
		
	}


	public void setHomepageIsNewTabPage(Integer value) throws JSONException {
		// String.valueOf turns 1 into "1", and a null Integer becomes the text "null" rather than
		// failing.
		payload.put("EdgeHomepageIsNewTabPage", String.valueOf(value));
	}
	

	public void setHomepageLocation(String value) throws JSONException {
		payload.put("EdgeHomepageLocation", value);
	}
	

	public void setRestoreOnStartup(Integer value) throws JSONException {
		payload.put("EdgeRestoreOnStartup", String.valueOf(value));
	}
	

	public void setRestoreOnStartupURLs(Object startUpUrlArray) throws JSONException {
		// Stored as the caller's object without conversion, unlike the Integer settings above.
		payload.put("EdgeRestoreOnStartupURLs", startUpUrlArray);
	}
	

	@Override
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);	
	}

}
