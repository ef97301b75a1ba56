/*
 * Stand-in for the on-premise PostgreSQL tuning helper: the server's RAM, and the memory that the
 * extension file pgsql/ext_conf/postgres_ext.conf under server.home gives PostgreSQL.
 */
package com.me.devicemanagement.onpremise.server.dbtuning;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class DBPostgresOptimizationUtil {
    private static final DBPostgresOptimizationUtil INSTANCE = new DBPostgresOptimizationUtil();

    public static DBPostgresOptimizationUtil getInstance() {
        return INSTANCE;
    }

    /** currtMaxMemoryFile2DeciPt: shared_buffers of the extension file in GB, two decimals ("0.00" unset); ispgExtFileMissing. */
    public HashMap getComputedRAMDetails() throws Exception {
        String sharedBuffers = pgExtProperties().getProperty("shared_buffers", "0MB").trim().toUpperCase();
        double megabytes = Double.parseDouble(sharedBuffers.replaceAll("[^0-9.]", "")) * (sharedBuffers.endsWith("GB") ? 1024 : 1);
        HashMap details = new HashMap();
        details.put("currtMaxMemoryFile2DeciPt", String.format(Locale.ROOT, "%.2f", megabytes / 1024));
        details.put("ispgExtFileMissing", String.valueOf(!pgExtConf().exists()));
        return details;
    }

    /** 0 when the file is missing. */
    public Long getLastModifiedTimePgExtConf() {
        return pgExtConf().lastModified();
    }

    /** True while the extension file sets nothing. */
    public boolean isDefaultPgExtConfFile() throws Exception {
        return pgExtProperties().isEmpty();
    }

    /** The server's physical memory in MB. */
    public String getServerRAMDetails() {
        return String.valueOf(((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024));
    }

    private static File pgExtConf() {
        return new File(System.getProperty("server.home"), "pgsql" + File.separator + "ext_conf" + File.separator + "postgres_ext.conf");
    }

    private static Properties pgExtProperties() throws Exception {
        return pgExtConf().exists() ? FileAccessUtil.readProperties(pgExtConf().getPath()) : new Properties();
    }
}
