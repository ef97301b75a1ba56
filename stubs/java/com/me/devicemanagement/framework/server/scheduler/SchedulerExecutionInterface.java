/* Stand-in for the framework's scheduled task contract. */
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {
    void executeTask(Properties props);
}
