/* Stand-in for the framework's debug-log upload task: whether automatic upload is on (server parameter DebugLogAutoUpload). */
package com.me.devicemanagement.onpremise.server.task;

import com.me.devicemanagement.framework.server.util.SyMUtil;

public class UploadDebugFileTask {

    public static boolean isAutomaticUploadEnable() {
        return Boolean.parseBoolean(SyMUtil.getServerParameter("DebugLogAutoUpload"));
    }
}
