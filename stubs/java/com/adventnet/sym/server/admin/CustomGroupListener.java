/* Stand-in for the framework's listener of custom-group membership changes. */
package com.adventnet.sym.server.admin;

import java.util.List;

public interface CustomGroupListener {

    void groupMembersAdded(Long groupId, List memberIds);

    void groupMembersRemoved(Long groupId, List memberIds);
}
