/*
 * Gathers URL-scoped Edge content settings into a local JSONObject: cookies, images, JavaScript,
 * keygen, notifications, pop-ups, and audio and video capture. Every setter takes a Long and
 * stores its decimal string under an Edge-prefixed key, so the entries are text such as "7" rather
 * than lists. setPayloadContent() passes the filled object to CommonPayload's
 * setPayloadContent(JSONObject).
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeURLSpecificContentPayload extends CommonPayload {
	
	/**
	 * Shared by all the setters; calling a setter again for the same key replaces the earlier
	 * string.
	 */
	JSONObject payload=new JSONObject();


	public ChromiumEdgeURLSpecificContentPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		
		super(payloadVersion,"CHROMIUM_EDGE_CONTENT_URL_POLICY", payloadIdentifier, payloadDisplayName);
		
	}
	

	public void setAudioCaptureAllowedUrls(Long value) throws JSONException {
		// String.valueOf writes the text "null" for a null Long instead of throwing, and every
		// setter below behaves the same way.
		payload.put("EdgeAudioCaptureAllowedUrls",String.valueOf(value));
	}


	public void setCookiesAllowedForUrls(Long value) throws JSONException {
		payload.put("EdgeCookiesAllowedForUrls",String.valueOf(value));

	}
	

	public void setCookiesBlockedForUrls(Long value) throws JSONException {
		payload.put("EdgeCookiesBlockedForUrls",String.valueOf(value));

	}
	

	public void setCookiesSessionOnlyForUrls(Long value) throws JSONException {
		payload.put("EdgeCookiesSessionOnlyForUrls",String.valueOf(value));

	}
	

	public void setImagesAllowedForUrls(Long value) throws JSONException {
		payload.put("EdgeImagesAllowedForUrls",String.valueOf(value));

	}
	
	public void setImagesBlockedForUrls(Long value) throws JSONException {
		payload.put("EdgeImagesBlockedForUrls",String.valueOf(value));
	}
	
	public void setJavaScriptAllowedForUrls(Long value) throws JSONException {
		payload.put("EdgeJavaScriptAllowedForUrls",String.valueOf(value));
	}
	
	public void setJavaScriptBlockedForUrls(Long value) throws JSONException {
		payload.put("EdgeJavaScriptBlockedForUrls",String.valueOf(value));
	}
	

	public void setKeygenAllwedForUrls(Long value) throws JSONException {
		// The method name setKeygenAllwedForUrls writes the key EdgeKeygenAllowedForUrls.
		payload.put("EdgeKeygenAllowedForUrls",String.valueOf(value));

	}
	

	public void setKeygenBlockedForUrls(Long value) throws JSONException {
		payload.put("EdgeKeygenBlockedForUrls",String.valueOf(value));

	}
	

	public void setNotificationsAllowedForUrls(Long value) throws JSONException {
		payload.put("EdgeNotificationsAllowedForUrls",String.valueOf(value));

	}
	

	public void setNotificationsBlockedForUrls(Long value) throws JSONException {
		payload.put("EdgeNotificationsBlockedForUrls",String.valueOf(value));

	}
	

	public void setPopupsAllowedForUrls(Long value) throws JSONException {
		payload.put("EdgePopupsAllowedForUrls",String.valueOf(value));

	}
	

	public void setPopupsBlockedForUrls(Long value) throws JSONException {
		payload.put("EdgePopupsBlockedForUrls",String.valueOf(value));

	}
	

	public void setVideoCaptureAllowedUrls(Long value) throws JSONException {
		payload.put("EdgeVideoCaptureAllowedUrls",String.valueOf(value));

	}


	@Override
	public void setPayloadContent() throws JSONException {
		// Hands over the same JSONObject that the setters write to.
		setPayloadContent(payload);
	}

}
