/* Stand-in for the framework's API factory: the host's APIs. */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;

public class ApiFactoryProvider {
    private static final AuthUtilAccessAPI AUTH = new AuthUtilAccessAPI();
    private static final SchedulerAPI SCHEDULER = new SchedulerAPI();
    private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS;
    }

    public static com.me.devicemanagement.framework.server.demo.DemoUtilAPI getDemoUtilAPI() {
        return new com.me.devicemanagement.framework.server.demo.DemoUtilAPI();
    }
}
