/* Stand-in for the on-premise web server helpers: the bind address and the web server version. */
package com.me.devicemanagement.onpremise.start.util;

import org.apache.catalina.util.ServerInfo;

public class WebServerUtil {

    /** The address the host's REST server binds to (host.Host serves on 127.0.0.1 only). */
    public static String server_ip_props = "127.0.0.1";

    /** The version of the Tomcat web tier the module's sign-in runs in. */
    public static String getApacheVersion() {
        return ServerInfo.getServerNumber();
    }
}
