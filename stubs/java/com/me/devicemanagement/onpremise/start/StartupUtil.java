/* Stand-in for the on-premise start helpers: properties files and the product's JRE architecture. */
package com.me.devicemanagement.onpremise.start;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.util.Properties;

public class StartupUtil {

    public static Properties getProperties(String path) throws Exception {
        return FileAccessUtil.readProperties(path);
    }

    /** "64" or "32": the data model of the JRE the product runs on. */
    public static String dcProductArch() {
        return System.getProperty("sun.arch.data.model");
    }
}
