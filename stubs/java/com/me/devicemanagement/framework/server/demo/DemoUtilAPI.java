/* Stand-in for the framework's demo-mode lookup: the setting bmp.demo.mode. */
package com.me.devicemanagement.framework.server.demo;

public class DemoUtilAPI {

    public boolean isDemoMode() {
        return Boolean.getBoolean("bmp.demo.mode");
    }
}
