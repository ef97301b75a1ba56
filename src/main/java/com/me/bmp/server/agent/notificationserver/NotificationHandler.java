package com.me.bmp.server.agent.notificationserver;

import com.me.devicemanagement.framework.server.notification.AgentNotificationAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

/** Wakes the agents of the resources so they fetch what the command names. */
public class NotificationHandler {

    private static final NotificationHandler INSTANCE = new NotificationHandler();

    public static NotificationHandler getInstance() {
        return INSTANCE;
    }

    /** "command" is the command name, "resource_id" a List of resource ids; a resource is notified once. */
    public void sendNotification(Properties props) {
        List resourceIDs = new ArrayList(new LinkedHashSet((List) props.get("resource_id")));
        AgentNotificationAPI.notifyAgents((String) props.get("command"), resourceIDs);
    }
}
