/*
 * Builds a plist payload whose PayloadType is Chrome's preference domain; setProperty writes each
 * setting into the same dictionary as the Payload* keys and replaces any earlier value.
 */
package com.me.bmp.server.payload;

/**
 * A plist payload for Chrome's preference domain.
 */
public class ChromiumIOSPayload extends IOSPayload {

    public ChromiumIOSPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        super(payloadVersion, "com.google.Chrome", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    public void setProperty(String key, Object value) {
        getPayloadDict().put(key, value);
    }
}
