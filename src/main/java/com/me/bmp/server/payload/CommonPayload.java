package com.me.bmp.server.payload;

import org.json.JSONObject;

/**
 * A JSON (Windows) policy payload: one object holding PayloadType, the identifying fields and the
 * content under the key named by PayloadType.
 */
public class CommonPayload {

    private final JSONObject payloadJSON = new JSONObject();

    public CommonPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) {
        payloadJSON.put("PayloadVersion", payloadVersion);
        payloadJSON.put("PayloadType", payloadType);
        payloadJSON.put("PayloadIdentifier", payloadIdentifier);
        payloadJSON.put("PayloadDisplayName", payloadDisplayName);
    }

    public JSONObject getPayloadJSON() {
        return payloadJSON;
    }

    public void setPayloadContent(JSONObject content) {
        payloadJSON.put(payloadJSON.getString("PayloadType"), content);
    }

    /** Subclasses that collect settings pass them on here; content written directly stays. */
    public void setPayloadContent() {
    }

    public void setPayloadUUID(Long uuid) {
        payloadJSON.put("PayloadUUID", uuid);
    }
}
