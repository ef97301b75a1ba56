/* Stand-in for the host's agent notification server: records each notification in AgentNotification. */
package com.me.devicemanagement.framework.server.notification;

import host.Db;

import java.util.List;
import java.util.stream.Collectors;

public class AgentNotificationAPI {

    public static void notifyAgents(String command, List resourceIds) {
        String ids = (String) resourceIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        Db.update("INSERT INTO AgentNotification (COMMAND, RESOURCE_IDS, NOTIFIED_TIME) VALUES (?, ?, ?)", command, ids, System.currentTimeMillis());
    }
}
