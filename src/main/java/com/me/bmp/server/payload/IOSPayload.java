package com.me.bmp.server.payload;

import com.dd.plist.NSDictionary;

import java.util.UUID;

/**
 * A macOS (plist) managed-preferences payload: the Payload* keys and the settings side by side in
 * one dictionary. Wrappers built with the no-arg constructor return their inner payloads instead.
 */
public class IOSPayload {

    private final NSDictionary payloadDict = new NSDictionary();

    public IOSPayload() {
    }

    public IOSPayload(int payloadVersion, String payloadType, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        payloadDict.put("PayloadVersion", payloadVersion);
        payloadDict.put("PayloadType", payloadType);
        payloadDict.put("PayloadOrganization", payloadOrganization);
        payloadDict.put("PayloadIdentifier", payloadIdentifier);
        payloadDict.put("PayloadDisplayName", payloadDisplayName);
        payloadDict.put("PayloadUUID", UUID.randomUUID().toString());
    }

    public NSDictionary getPayloadDict() {
        return payloadDict;
    }

    /** The payloads that go into the profile. */
    public IOSPayload[] getPayloadArray() {
        return new IOSPayload[] { this };
    }
}
