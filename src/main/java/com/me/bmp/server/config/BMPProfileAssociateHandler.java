package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.filter.TargetsUpdateUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.config.task.AssignTargetForCollnTask;
import com.me.bmp.server.profiles.BMPProfileDistributionListHandler;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.profiles.BSPProfilesToDeviceDistributionHandler;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Association of profiles with groups and devices: the collection's targets (CollnToResources),
 * the recent profile of each group and device, their history and the profile counts.
 */
public class BMPProfileAssociateHandler {

    /** CollnToResources.STATUS of a target whose agent has yet to apply the collection. */
    public static final int YET_TO_APPLY = 12;
    /** CollnToResources.STATUS of a target whose agent has yet to remove the collection. */
    public static final int YET_TO_REMOVE = 16;

    private static BMPProfileAssociateHandler associateHandler = null;

    public static BMPProfileAssociateHandler getInstance() {
        if (associateHandler == null) {
            associateHandler = new BMPProfileAssociateHandler();
        }
        return associateHandler;
    }

    /**
     * Schedules AssignTargetForCollnTask to give the profile's published collection to the request's
     * "group_ids", or with remove to take it back from them.
     */
    public void associateProfileToGroups(BSPProfileHandler profiles, JSONObject request, boolean remove) throws DataAccessException {
        Long profileId = Long.valueOf(JSONUtil.getFirstValueIgnoreCase(request, "profile_id").toString());
        Long collnId = getPublishedCollectionId(profiles, profileId);
        HashMap profileCollnMap = new HashMap();
        profileCollnMap.put(profileId, collnId);
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Properties taskProps = new Properties();
        taskProps.put(remove ? "excludeList" : "resourceList", getIds(request, "group_ids"));
        taskProps.put("collectionList", new ArrayList(List.of(collnId)));
        taskProps.put("profileCollnMap", profileCollnMap);
        taskProps.put("loginID", loginId);
        if (!DMUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            taskProps.put("scopeMap", RBCAUtil.getInstance().getGroupScopeMap(loginId));
            taskProps.put("scopeType", 3);
        }
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(AssignTargetForCollnTask.class.getName(), new HashMap(), taskProps);
    }

    /**
     * Gives the profile's published collection to the request's managed "device_ids", or with remove
     * takes it back from those that do not also get it through a group; one notification.
     */
    public void associateProfileToDevices(BSPProfileHandler profiles, JSONObject request, boolean remove) throws DataAccessException {
        Long profileId = Long.valueOf(JSONUtil.getFirstValueIgnoreCase(request, "profile_id").toString());
        Long collnId = getPublishedCollectionId(profiles, profileId);
        List deviceIds = getTargets(getIds(request, "device_ids"), profileId);
        if (remove) {
            deviceIds = getResourceListForWhichDirectProfileRemovalSafe(profileId, deviceIds);
            removeProfileFromResources(deviceIds, profileId, collnId);
        } else {
            addProfileToResources(deviceIds, profileId, collnId);
        }
        addOrUpdateResourceProfileHistory(deviceIds, profileId, collnId, false, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
        notifyResources(deviceIds, new BSPProfilesToDeviceDistributionHandler().getProfileCommandName(profileId));
    }

    /** The resources that are managed computers of the profile's platform. */
    public List getTargets(List resIds, Long profileId) throws DataAccessException {
        int platformType = BMPProfileUtil.getInstance().getPlatformType(profileId);
        List targets = platformType == -1 ? resIds : TargetsUpdateUtil.getTargetResourceListForPlatForm(resIds, platformType, -1);
        return TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(targets);
    }

    /** Gives the collection to the resources: a target yet to apply and a recent-profile row each, and their counts. */
    public void addProfileToResources(List resIds, Long profileId, Long collnId) throws DataAccessException {
        addTargetIDsForCollectionProfile(collnId, resIds, "--", false);
        addOrUpdateRecentProfileForResource(resIds, profileId, collnId, false);
        updateDeviceProfileSummary(resIds);
    }

    /**
     * Takes the collection back: resources yet to apply it lose its records at once, the others
     * keep them marked for removal until their agent removes it.
     */
    public void removeProfileFromResources(List resIds, Long profileId, Long collnId) throws DataAccessException {
        List remaining = new ArrayList(resIds);
        List yetToApply = getYettoApplyResourceList(remaining, collnId);
        remaining.removeAll(yetToApply);
        deleteRecentProfileForResourceListCollection(yetToApply, collnId);
        addTargetIDsForCollectionProfile(collnId, remaining, "--", true);
        addOrUpdateRecentProfileForResource(remaining, profileId, collnId, true);
        updateDeviceProfileSummary(resIds);
    }

    /** Wakes the agents of the resources with the command, when there are any. */
    public void notifyResources(List resIds, String command) {
        if (!resIds.isEmpty()) {
            Properties props = new Properties();
            props.put("resource_id", resIds);
            props.put("command", command);
            NotificationHandler.getInstance().sendNotification(props);
        }
    }

    /** The profile's latest published collection; the profile must be in the store and be published. */
    private Long getPublishedCollectionId(BSPProfileHandler profiles, Long profileId) {
        JSONObject profile = profiles.getProfile(new JSONObject().put("profile_id", profileId));
        if (!profile.has("COLLECTION_ID")) {
            throw new APIException("PROFILE0002");
        }
        return profile.getLong("COLLECTION_ID");
    }

    private static List getIds(JSONObject request, String key) {
        List ids = new ArrayList();
        Object values = JSONUtil.getFirstValueIgnoreCase(request, key);
        if (values instanceof JSONArray) {
            for (Object id : (JSONArray) values) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    /** Sets each resource's target for the collection: yet to apply, or with isRemoval yet to remove. */
    public void addTargetIDsForCollectionProfile(Long collnId, List resIds, String remarks, boolean isRemoval) throws DataAccessException {
        forEach("MERGE INTO CollnToResources (RESOURCE_ID, COLLECTION_ID, STATUS, REMARKS) KEY (COLLECTION_ID, RESOURCE_ID) VALUES (?, ?, ?, ?)",
                resIds, collnId, isRemoval ? YET_TO_REMOVE : YET_TO_APPLY, remarks);
    }

    public void addOrUpdateRecentProfileForGroup(List groupIds, Long profileId, Long collnId, boolean markedForDelete) throws DataAccessException {
        forEach("MERGE INTO RecentProfileForGroup (GROUP_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) KEY (GROUP_ID, PROFILE_ID) VALUES (?, ?, ?, ?)",
                groupIds, profileId, collnId, markedForDelete);
    }

    public void addOrUpdateRecentProfileForResource(List resIds, Long profileId, Long collnId, boolean markedForDelete) throws DataAccessException {
        forEach("MERGE INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) KEY (RESOURCE_ID, PROFILE_ID) VALUES (?, ?, ?, ?)",
                resIds, profileId, collnId, markedForDelete);
    }

    /** Records who last associated or removed the collection for each group, and when. */
    public void addOrUpdateGroupProfileHistory(List groupIds, Long profileId, Long collnId, Long userId) throws DataAccessException {
        forEach("MERGE INTO GroupToProfileHistory (GROUP_ID, PROFILE_ID, COLLECTION_ID, LAST_MODIFIED_BY, LAST_MODIFIED_TIME) KEY (GROUP_ID, COLLECTION_ID) VALUES (?, ?, ?, ?, ?)",
                groupIds, profileId, collnId, userId, System.currentTimeMillis());
    }

    /** As for groups; associatedByGroup tells whether the resource got the collection through a group. */
    public void addOrUpdateResourceProfileHistory(List resIds, Long profileId, Long collnId, boolean associatedByGroup, Long userId) throws DataAccessException {
        forEach("MERGE INTO ResourceToProfileHistory (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, ASSOCIATED_BY_GROUP, LAST_MODIFIED_BY, LAST_MODIFIED_TIME) KEY (RESOURCE_ID, COLLECTION_ID) VALUES (?, ?, ?, ?, ?, ?)",
                resIds, profileId, collnId, associatedByGroup, userId, System.currentTimeMillis());
    }

    /** Recounts the profiles each group has (not marked for delete). */
    public void updateGroupProfileSummary(List groupIds) throws DataAccessException {
        forEach("MERGE INTO ResourceProfileSummary (RESOURCE_ID, PROFILE_COUNT) KEY (RESOURCE_ID) VALUES (?1, (SELECT COUNT(*) FROM RecentProfileForGroup WHERE GROUP_ID = ?1 AND MARKED_FOR_DELETE = FALSE))", groupIds);
    }

    /** Recounts the profiles each device has (not marked for delete). */
    public void updateDeviceProfileSummary(List resIds) throws DataAccessException {
        forEach("MERGE INTO ResourceProfileSummary (RESOURCE_ID, PROFILE_COUNT) KEY (RESOURCE_ID) VALUES (?1, (SELECT COUNT(*) FROM RecentProfileForResource WHERE RESOURCE_ID = ?1 AND MARKED_FOR_DELETE = FALSE))", resIds);
    }

    /** The resources that do not also get the profile through a group. */
    public List getResourceListForWhichDirectProfileRemovalSafe(Long profileId, List resIds) {
        HashMap profileCollnMap = new HashMap();
        profileCollnMap.put(profileId, null);
        List safeList = new ArrayList(resIds);
        List groupMemberList = (List) new BMPProfileDistributionListHandler().getGroupDeviceDeletableProfileMap(resIds, profileCollnMap, null).get(profileId);
        if (groupMemberList != null) {
            safeList.removeAll(groupMemberList);
        }
        return safeList;
    }

    /** The resources whose target for the collection is still yet to apply. */
    public List getYettoApplyResourceList(List resIds, Long collnId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collnId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("CollnToResources", "STATUS"), YET_TO_APPLY, QueryConstants.EQUAL));
        return DBUtil.getColumnValuesAsList(DataAccess.get("CollnToResources", criteria).getRows("CollnToResources"), "RESOURCE_ID");
    }

    /** Removes the resources' recent-profile rows and targets of the collection. */
    public void deleteRecentProfileForResourceListCollection(List resIds, Long collnId) throws DataAccessException {
        for (String table : new String[]{"RecentProfileForResource", "CollnToResources"}) {
            DataAccess.delete(table, new Criteria(Column.getColumn(table, "RESOURCE_ID"), resIds.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn(table, "COLLECTION_ID"), collnId, QueryConstants.EQUAL)));
        }
    }

    /** Runs the statement once per id, with the id and then the values as its parameters. */
    private static void forEach(String sql, List ids, Object... values) throws DataAccessException {
        for (Object id : ids) {
            Object[] params = new Object[values.length + 1];
            params[0] = id;
            System.arraycopy(values, 0, params, 1, values.length);
            BSPUtil.executeUpdate(sql, params);
        }
    }
}
