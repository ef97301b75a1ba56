/*
 * Reacts to custom group membership changes by giving or taking back each profile the group has on
 * the changed members. For every profile of the group it narrows the members to managed computers
 * of the profile's platform, applies the change through BMPProfileAssociateHandler, records
 * history marked as group-associated, refreshes the group's collection status summary and notifies
 * the affected agents.
 */
package com.me.bmp.server.config;

import com.adventnet.sym.server.admin.CustomGroupListener;
import com.me.bmp.server.profiles.BMPProfileDistributionListHandler;
import com.me.bmp.server.status.GroupCollectionStatusSummary;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Hands the profiles of a custom group on to members added to it and takes them from members removed. */
public class BMPProfileDistributionCGMemberListener implements CustomGroupListener {

    Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    @Override
    public void groupMembersAdded(Long groupId, List memberIds) {
        distributeGroupProfiles(groupId, memberIds, false);
    }

    @Override
    public void groupMembersRemoved(Long groupId, List memberIds) {
        distributeGroupProfiles(groupId, memberIds, true);
    }

    /**
     * For each profile the group has, the managed members get its collection, or on removal lose it
     * unless another group or another collection still gives it to them; one notification each.
     */
    private void distributeGroupProfiles(Long groupId, List memberIds, boolean removed) {
        try {
            BMPProfileDistributionListHandler listHandler = new BMPProfileDistributionListHandler();
            BMPProfileAssociateHandler handler = BMPProfileAssociateHandler.getInstance();
            for (Object entry : listHandler.getProfileCollnListForGroupListener(listHandler.getAddedProfileGroupList(groupId))) {
                Properties profile = (Properties) entry;
                Long profileId = (Long) profile.get("PROFILE_ID");
                Long collnId = (Long) profile.get("COLLECTION_ID");
                // Only managed computers of the profile's platform are touched; the others are
                // ignored.
                List changedIdList = handler.getTargets(memberIds, profileId);
                if (removed) {
                    HashMap profileCollnMap = new HashMap();
                    profileCollnMap.put(profileId, collnId);
                    // A copy is passed to the lookups because changedIdList shrinks inside the
                    // loop.
                    List targetList = new ArrayList(changedIdList);
                    // Members listed in either map under this profile id still keep the profile,
                    // so they are dropped and left untouched.
                    for (HashMap<Long, List> keptMap : new HashMap[]{listHandler.getGroupDeviceDeletableProfileMap(targetList, profileCollnMap, List.of(groupId)), listHandler.getDeviceDeletableProfileMap(targetList, profileCollnMap)}) {
                        if (keptMap.get(profileId) != null) {
                            changedIdList.removeAll(keptMap.get(profileId));
                        }
                    }
                    // Members still yet to apply lose the records at once; the rest are marked for
                    // removal by their agent.
                    handler.removeProfileFromResources(changedIdList, profileId, collnId);
                } else {
                    handler.addProfileToResources(changedIdList, profileId, collnId);
                }
                // true marks these history rows as coming through a group rather than a direct
                // association.
                handler.addOrUpdateResourceProfileHistory(changedIdList, profileId, collnId, true, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
                GroupCollectionStatusSummary.getInstance().updateGroupCollectionStatusSummary(List.of(groupId), collnId);
                // notifyResources skips the call when every member was filtered out.
                handler.notifyResources(changedIdList, (String) profile.get("commandName"));
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so one failure skips the group's remaining profiles.
            logger.log(Level.SEVERE, "Exception in distributing the profiles of group " + groupId + " to its changed members", e);
        }
    }
}
