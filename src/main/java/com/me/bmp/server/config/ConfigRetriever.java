package com.me.bmp.server.config;

/**
 * Maps a browser configuration to the macOS preference domain its plist payloads are written for.
 */
public class ConfigRetriever {

    /** The preference domain of the configuration's browser: 64001 Chrome, 64003 Edge; else null. */
    public static String getPayloadForIOS(int configId) {
        switch (configId) {
            case 64001:
                return "com.google.Chrome";
            case 64003:
                return "com.microsoft.Edge";
            default:
                return null;
        }
    }
}
