/*
 * Stand-in for the server core's utilities: the persistence handle; the installation and product
 * properties, read from conf/install.conf and conf/product.conf under server.home; the SyM parameters.
 */
package com.adventnet.sym.server.util;

import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.util.Properties;

public class SyMUtil {
    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    private static final SyMUtil INSTANCE = new SyMUtil();

    public static SyMUtil getInstance() {
        return INSTANCE;
    }

    /** lang (language), lc (login count), ll (last login), it (install time in ms); null when unset. */
    public static String getInstallationProperty(String name) throws Exception {
        return confProperties("install.conf").getProperty(name);
    }

    public static String getProductProperty(String name) throws Exception {
        return confProperties("product.conf").getProperty(name);
    }

    public String getProductMode() throws Exception {
        return getProductProperty("productmode");
    }

    public static String getSyMParameter(String name) {
        return com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter(name);
    }

    private static Properties confProperties(String fileName) throws Exception {
        File file = new File(System.getProperty("server.home") + File.separator + "conf", fileName);
        return file.exists() ? FileAccessUtil.readProperties(file.getPath()) : new Properties();
    }
}
