/*
 * Writes URL-scoped Edge content settings for macOS into the dictionary of an inner IOSPayload
 * built with "com.microsoft.Edge". Unlike ChromiumEdgeURLSpecificContentPayload, these keys carry
 * no Edge prefix and the values are not turned into strings. Each setter passes its Object through
 * unchanged, and getPayloadArray returns a one-element array holding only the inner payload.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeURLSpecificContentPayload extends IOSPayload{

	/**
	 * Target of every setter; no method here writes to the outer object's own IOSPayload state.
	 */
	IOSPayload payload=null;

	public MacChromiumEdgeURLSpecificContentPayload(int payloadVersion,String payloadOrganization,String payloadIdentifier, String payloadDisplayName) {
		payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);	
	}
	

	public void setAudioCaptureAllowedUrls(Object value) throws JSONException {
		// The caller's object is stored as is, so a list passed in stays a list; the same holds
		// for each setter below.
		payload.getPayloadDict().put("AudioCaptureAllowedUrls",value);

	}
	

	public void setCookiesAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("CookiesAllowedForUrls",value);

	}

	public void setCookiesBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("CookiesBlockedForUrls",value);
	}

	public void setCookiesSessionOnlyForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("CookiesSessionOnlyForUrls",value);

	}
	

	public void setImagesAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("ImagesAllowedForUrls",value);

	}
	
	public void setImagesBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("ImagesBlockedForUrls",value);
	}
	

	public void setJavaScriptAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("JavaScriptAllowedForUrls",value);
	}

	public void setJavaScriptBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("JavaScriptBlockedForUrls",value);
	}
	

	public void setKeygenAllwedForUrls(Object value) throws JSONException {
		// The method name setKeygenAllwedForUrls writes the key KeygenAllowedForUrls.
		payload.getPayloadDict().put("KeygenAllowedForUrls",value);

	}
	

	public void setKeygenBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("KeygenBlockedForUrls",value);

	}
	

	public void setNotificationsAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("NotificationsAllowedForUrls",value);

	}
	

	public void setNotificationsBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("NotificationsBlockedForUrls",value);

	}
	

	public void setPopupsAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("PopupsAllowedForUrls",value);

	}
	

	public void setPopupsBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("PopupsBlockedForUrls",value);

	}
	

	public void setVideoCaptureAllowedUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("VideoCaptureAllowedUrls",value);

	}


	public IOSPayload[] getPayloadArray(){
		// A new array is built on each call, but it always holds the same inner payload.
		return new IOSPayload[]{payload};	
	}

}
