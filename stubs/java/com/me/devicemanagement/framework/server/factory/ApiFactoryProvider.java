/* Stand-in for the framework's API factory: the host's APIs. */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.demo.DemoUtilAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.settings.ServerSettingsAPI;
import com.me.devicemanagement.framework.server.zip.ZipUtilAPI;

public class ApiFactoryProvider {
    private static final AuthUtilAccessAPI AUTH = new AuthUtilAccessAPI();
    private static final SchedulerAPI SCHEDULER = new SchedulerAPI();
    private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();
    private static final ZipUtilAPI ZIP_UTIL = new ZipUtilAPI();
    private static final ServerSettingsAPI SERVER_SETTINGS = new ServerSettingsAPI();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS;
    }

    public static DemoUtilAPI getDemoUtilAPI() {
        return new DemoUtilAPI();
    }

    public static ZipUtilAPI getZipUtilAPI() {
        return ZIP_UTIL;
    }

    public static ServerSettingsAPI getServerSettingsAPI() {
        return SERVER_SETTINGS;
    }
}
