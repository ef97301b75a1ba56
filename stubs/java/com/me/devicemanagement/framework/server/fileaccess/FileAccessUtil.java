/* Stand-in for the framework's file helpers: a Java properties file read by path. */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileAccessUtil {

    public static Properties readProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }
}
