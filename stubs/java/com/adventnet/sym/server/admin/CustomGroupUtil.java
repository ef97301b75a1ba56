/* Stand-in for the framework's custom-group helpers: membership changes and their listeners. */
package com.adventnet.sym.server.admin;

import host.Db;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomGroupUtil {
    private static final CustomGroupUtil INSTANCE = new CustomGroupUtil();
    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomGroupUtil getInstance() {
        return INSTANCE;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }

    /** Adds the members to the group (CustomGroupMemberRel), then tells the listeners. */
    public void addMembersToGroup(Long groupId, List memberIds) {
        for (Object memberId : memberIds) {
            Db.update("MERGE INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) KEY (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", groupId, memberId);
        }
        listeners.forEach(listener -> listener.groupMembersAdded(groupId, memberIds));
    }

    /** Removes the members from the group, then tells the listeners. */
    public void removeMembersFromGroup(Long groupId, List memberIds) {
        for (Object memberId : memberIds) {
            Db.update("DELETE FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ? AND MEMBER_RESOURCE_ID = ?", groupId, memberId);
        }
        listeners.forEach(listener -> listener.groupMembersRemoved(groupId, memberIds));
    }
}
