/*
 * Collects Internet Explorer site-to-zone settings into a private JSONObject, one key per setter,
 * and passes it to the CommonPayload base, which is registered with the type name
 * IE_SITE_TO_ZONE_PAYLOAD. Each setter stores its Integer as a decimal string, and a null argument
 * becomes the text "null" through String.valueOf(Object). Callers make the setter calls first and
 * then call setPayloadContent.
 */
package com.me.bmp.server.payload.internetexplorer;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class IESiteToZonePayload extends CommonPayload {

    /**
     * Holds the settings until setPayloadContent hands them to the base. Setting the same key
     * again replaces the earlier value.
     */
    JSONObject payload = new JSONObject();

    public IESiteToZonePayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
        super(payloadVersion, "IE_SITE_TO_ZONE_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    public void setSecurityZonesMapEdit(Integer value) throws JSONException {
        payload.put("Security_zones_map_edit", String.valueOf(value));
    }

    public void setSecurityOptionsEdit(Integer value) throws JSONException {
        payload.put("Security_options_edit", String.valueOf(value));
    }

    public void setIntranetName(Integer value) throws JSONException {
        payload.put("IntranetName", String.valueOf(value));
    }

    public void setUNCAsIntranet(Integer value) throws JSONException {
        payload.put("UNCAsIntranet", String.valueOf(value));
    }

    public void setProxyByPass(Integer value) throws JSONException {
        payload.put("ProxyByPass", String.valueOf(value));
    }

    public void setAutoDetect(Integer value) throws JSONException {
        payload.put("AutoDetect", String.valueOf(value));
    }

    public void setWarnOnIntranet(Integer value) throws JSONException {
        payload.put("WarnOnIntranet", String.valueOf(value));
    }

    /**
     * Call this after the setters, so the object handed to the base already carries every key.
     */
    public void setPayloadContent() throws JSONException {
        super.setPayloadContent(payload);
    }
}
