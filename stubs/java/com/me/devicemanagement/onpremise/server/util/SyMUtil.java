/* Stand-in for the on-premise server utilities: the server OS architecture. */
package com.me.devicemanagement.onpremise.server.util;

public class SyMUtil {

    /** "64" or "32". */
    public static String getDCOSArchitecture() {
        return System.getProperty("os.arch").contains("64") ? "64" : "32";
    }
}
