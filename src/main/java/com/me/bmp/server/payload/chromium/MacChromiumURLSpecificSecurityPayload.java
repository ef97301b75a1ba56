/*
 * Holds the two URL-scoped certificate settings of a macOS Chromium profile. Each caller-supplied
 * object is forwarded unchanged under its key into a ChromiumIOSPayload made in the constructor,
 * and getPayloadArray returns that payload's array.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumURLSpecificSecurityPayload extends IOSPayload{

	ChromiumIOSPayload payload = null;
	
	public MacChromiumURLSpecificSecurityPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	
	public void setSelectCertificate(Object value) throws JSONException {
		payload.setProperty("AutoSelectCertificateForUrls",value);
	}
	
	public void setCertificateTransportEnforcement(Object value) throws JSONException {
		// The value lands under CertificateTransparencyEnforcementDisabledForUrls, whatever the
		// method name suggests.
		payload.setProperty("CertificateTransparencyEnforcementDisabledForUrls",value);
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		return payload.getPayloadArray();
	}

}
