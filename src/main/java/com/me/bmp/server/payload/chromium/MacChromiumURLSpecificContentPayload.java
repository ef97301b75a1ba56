/*
 * Builds the URL-scoped content settings of a macOS Chromium profile. Each setter stores its
 * value, unchanged and untyped, under a matching key in a ChromiumIOSPayload created by the
 * constructor. No setter checks or converts its argument, so whatever list or other object the
 * caller passes is what ends up under the key. getPayloadArray returns the wrapped payload's
 * array, which is where all the values set here are held.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumURLSpecificContentPayload extends IOSPayload{
	
	/**
	 * Holder for all values: each setter writes to it and getPayloadArray reads from it.
	 */
	ChromiumIOSPayload payload=null;
	
	public MacChromiumURLSpecificContentPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	

	public void setAudioCaptureAllowedUrls(Object value) throws JSONException {
		// The value is forwarded as the same Object, so its shape is entirely up to the caller;
		// the same holds for every setter below.
		payload.setProperty("AudioCaptureAllowedUrls",value);
	}
	
	public void setCookiesAllowedForUrls(Object value) throws JSONException {
		payload.setProperty("CookiesAllowedForUrls",value);
	}
	
	public void setCookiesBlockedForUrls(Object value) throws JSONException {
		payload.setProperty("CookiesBlockedForUrls",value);
	}
	
	public void setCookiesSessionOnlyForUrls(Object value) throws JSONException {
		payload.setProperty("CookiesSessionOnlyForUrls",value);		
	}
	
	public void setImagesAllowedForUrls(Object value) throws JSONException {
		payload.setProperty("ImagesAllowedForUrls",value);
	}
	
	public void setImagesBlockedForUrls(Object value) throws JSONException {
		payload.setProperty("ImagesBlockedForUrls",value);
	}

	public void setJavaScriptAllowedForUrls(Object value) throws JSONException {
		payload.setProperty("JavaScriptAllowedForUrls",value);
	}
	
	public void setJavaScriptBlockedForUrls(Object value) throws JSONException {
		payload.setProperty("JavaScriptBlockedForUrls",value);
	}
	
	public void setNotificationsAllowedForUrls(Object value) throws JSONException {
		payload.setProperty("NotificationsAllowedForUrls",value);
	}
	
	public void setNotificationsBlockedForUrls(Object value) throws JSONException {
		payload.setProperty("NotificationsBlockedForUrls",value);
	}
	
	public void setPopupsAllowedForUrls(Object value) throws JSONException {
		payload.setProperty("PopupsAllowedForUrls",value);
	}
	
	public void setPopupsBlockedForUrls(Object value) throws JSONException {
		payload.setProperty("PopupsBlockedForUrls",value);
	}
	
	public void setVideoCaptureAllowedUrls(Object value) throws JSONException {
		payload.setProperty("VideoCaptureAllowedUrls",value);
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		// Delegates to the wrapped payload, so the result does not come from this object's own
		// IOSPayload base state.
		return payload.getPayloadArray();
	}
	
}
