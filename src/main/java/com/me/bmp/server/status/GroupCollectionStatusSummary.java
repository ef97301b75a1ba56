package com.me.bmp.server.status;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.util.BSPUtil;

import java.util.List;

/**
 * Per group and collection, how many of the group's members are at each distribution status.
 */
public class GroupCollectionStatusSummary {

    private static GroupCollectionStatusSummary statusSummary = null;

    public static GroupCollectionStatusSummary getInstance() {
        if (statusSummary == null) {
            statusSummary = new GroupCollectionStatusSummary();
        }
        return statusSummary;
    }

    /** Recounts the members of each group by their CollnToResources status for the collection. */
    public void updateGroupCollectionStatusSummary(List groupIds, Long collnId) throws DataAccessException {
        for (Object groupId : groupIds) {
            BSPUtil.executeUpdate("DELETE FROM GroupCollnStatusSummary WHERE GROUP_ID = ? AND COLLECTION_ID = ?", groupId, collnId);
            BSPUtil.executeUpdate("INSERT INTO GroupCollnStatusSummary (GROUP_ID, COLLECTION_ID, STATUS, RESOURCE_COUNT) SELECT M.GROUP_RESOURCE_ID, C.COLLECTION_ID, C.STATUS, COUNT(*)"
                    + " FROM CustomGroupMemberRel M JOIN CollnToResources C ON C.RESOURCE_ID = M.MEMBER_RESOURCE_ID WHERE M.GROUP_RESOURCE_ID = ? AND C.COLLECTION_ID = ?"
                    + " GROUP BY M.GROUP_RESOURCE_ID, C.COLLECTION_ID, C.STATUS", groupId, collnId);
        }
    }
}
