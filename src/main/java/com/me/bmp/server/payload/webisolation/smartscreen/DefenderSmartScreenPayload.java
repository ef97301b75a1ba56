/*
 * Gathers Defender SmartScreen settings into a private JSONObject under string-valued keys. When
 * setPayloadContent is called, it passes that object to the CommonPayload base, which is
 * registered with the type name DEFENDER_SMART_SCREEN_PAYLOAD. Each setter converts its Integer
 * with String.valueOf, so a null argument becomes the text "null".
 */
package com.me.bmp.server.payload.webisolation.smartscreen;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class DefenderSmartScreenPayload extends CommonPayload {

    JSONObject payload = new JSONObject();

    public DefenderSmartScreenPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
        super(payloadVersion, "DEFENDER_SMART_SCREEN_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    public void setNetworkPhisingFilter(Integer value) throws JSONException {
        payload.put("NetworkPhishingFilter", String.valueOf(value));
    }

    public void setDownloadedExecutableRestriction(Integer value) throws JSONException {
        payload.put("DownloadedExecutableRestriction", String.valueOf(value));
    }

    public void setAllowSmartScreen(Integer value) throws JSONException {
        payload.put("AllowSmartScreen", String.valueOf(value));
    }

    public void setPreventSmartScreenPromptOverride(Integer value) throws JSONException {
        payload.put("PreventSmartScreenPromptOverride", String.valueOf(value));
    }

    public void setPreventSmartScreenPromptOverrideForFiles(Integer value) throws JSONException {
        payload.put("PreventSmartScreenPromptOverrideForFiles", String.valueOf(value));
    }

    public void setPreventOverride(Integer value) throws JSONException {
        payload.put("PreventOverride", String.valueOf(value));
    }

    /**
     * One switch drives three keys with the same value. For example, 1 stores "1" under EnabledV8,
     * EnabledV9 and the PhishingFilter key. Each doubled backslash in the literal is a Java
     * escape, so that key holds two backslash characters.
     */
    public void setManageSmartScreen(Integer value) throws JSONException {
        payload.put("EnabledV8", String.valueOf(value));
        payload.put("EnabledV9", String.valueOf(value));
        payload.put("PhishingFilter\\\\Enabled", String.valueOf(value));
    }

    /**
     * Call this after all setters, so the object handed over carries every key.
     */
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }
}
