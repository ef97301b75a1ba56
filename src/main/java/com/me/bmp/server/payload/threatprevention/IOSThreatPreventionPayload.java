/*
 * Builds one managed-configuration payload for each of three browsers, Chrome, Firefox and Edge,
 * from one shared set of threat-prevention settings. The constructor creates the three IOSPayload
 * objects with the same version, organization, identifier and display name; only their bundle
 * identifiers differ. Each setter writes into the dictionaries of the browsers it applies to, and
 * translates key names or values where the browsers use different ones. getPayloadArray returns
 * the three payloads in Chrome, Firefox, Edge order for the caller to deliver.
 */
package com.me.bmp.server.payload.threatprevention;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class IOSThreatPreventionPayload extends IOSPayload {

    IOSPayload chromePayload = null;
    IOSPayload firefoxPayload = null;
    IOSPayload edgePayload = null;

    /**
     * The IOSPayload state of this object itself comes from the superclass no-argument
     * constructor. Only the three child payloads receive the given details.
     */
    public IOSThreatPreventionPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        chromePayload = new IOSPayload(payloadVersion, "com.google.Chrome", payloadOrganization, payloadIdentifier, payloadDisplayName);
        firefoxPayload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
        edgePayload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    public void setSafeBrowsingEnabled(Integer value) throws JSONException {
        chromePayload.getPayloadDict().put("SafeBrowsingEnabled", String.valueOf(value));
        edgePayload.getPayloadDict().put("SmartScreenEnabled", String.valueOf(value));
    }

    public void setDisableSafeBrowsingProceedAnyway(Integer value) throws JSONException {
        chromePayload.getPayloadDict().put("DisableSafeBrowsingProceedAnyway", String.valueOf(value));
        edgePayload.getPayloadDict().put("PreventSmartScreenPromptOverride", String.valueOf(value));
    }

    /**
     * An input of 1 is sent as 3, and every other value is sent unchanged. For example, 1 becomes
     * "3" and 2 stays "2". A null value throws NullPointerException when it is unboxed for the
     * comparison.
     */
    public void setDownloadRestriction(Integer value) throws JSONException {
        if (value == 1) {
            value = 3;
        }
        chromePayload.getPayloadDict().put("DownloadRestrictions", String.valueOf(value));
        edgePayload.getPayloadDict().put("DownloadRestrictions", String.valueOf(value));
    }

    /**
     * Any value other than 1 gives false for both Default and Locked, and the dictionary replaces
     * any earlier FlashPlugin entry.
     */
    public void setAllowFlashinFF(Integer value) throws JSONException {
        Boolean val = false;
        if (value == 1) {
            val = true;
        }
        NSDictionary flashDict = new NSDictionary();
        flashDict.put("Default", val);
        flashDict.put("Locked", val);
        firefoxPayload.getPayloadDict().put("FlashPlugin", flashDict);
    }

    public void setFFSafeBrowsing(Integer value) throws JSONException {
        firefoxPayload.getPayloadDict().put("SafeBrowsing", String.valueOf(value));
    }

    /**
     * The flag is inverted: an input of 0 stores InvalidCertificate true inside
     * DisableSecurityBypass, and any other value stores false.
     */
    public void setPreventIgnoreCertErrorsInFireFox(Integer value) throws JSONException {
        boolean val = false;
        if (value == 0) {
            val = true;
        }
        NSDictionary disableSecurityByPass = new NSDictionary();
        disableSecurityByPass.put("InvalidCertificate", Boolean.valueOf(val));
        firefoxPayload.getPayloadDict().put("DisableSecurityBypass", disableSecurityByPass);
    }

    public void setSSLErrorOverrideAllowed(Integer value) throws JSONException {
        chromePayload.getPayloadDict().put("SSLErrorOverrideAllowed", String.valueOf(value));
        edgePayload.getPayloadDict().put("SSLErrorOverrideAllowed", String.valueOf(value));
    }

    public void setAdsSettings(Integer value) throws JSONException {
        chromePayload.getPayloadDict().put("AdsSettingForIntrusiveAdsSites", String.valueOf(value));
        edgePayload.getPayloadDict().put("AdsSettingForIntrusiveAdsSites", String.valueOf(value));
    }

    public IOSPayload[] getPayloadArray() {
        return new IOSPayload[]{chromePayload, firefoxPayload, edgePayload};
    }

}
