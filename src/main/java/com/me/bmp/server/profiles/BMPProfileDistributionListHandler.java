/*
 * Reads which profiles are assigned to groups and devices, and shapes the results for profile
 * distribution and removal. getAddedProfileGroupList runs the group profile query through
 * setProfileCollectionDetails to get one map per profile. getProfileCollnListForGroupListener
 * turns those maps into Properties. The two deletable-profile methods take a profile-to-collection
 * map and a resource list, and return, keyed by profile ID, the resources that hold that profile
 * through another collection or through a group. All methods except
 * getProfileCollnListForGroupListener log and swallow exceptions, so they return null, empty or
 * partial results instead of throwing.
 */
package com.me.bmp.server.profiles;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BMPProfileDistributionListHandler {

    Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    /**
     * Lists the profiles assigned to the group groupResId, skipping rows marked for delete.
     * Returns null if building or running the query throws.
     */
    public ArrayList getAddedProfileGroupList(Long groupResId) {
        ArrayList addedProfileGroupList = null;
        try {

            SelectQuery profileQuery = BMPProfileUtil.getInstance().getQueryforProfileCollnGroup(groupResId, null);
            Criteria markedForDelete = new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
            // Adds the not-marked-for-delete filter to the criteria the base query already has. If
            // getCriteria returns null, the resulting exception is logged and null is returned.
            Criteria cri = profileQuery.getCriteria().and(markedForDelete);
            profileQuery.setCriteria(cri);
            addedProfileGroupList = setProfileCollectionDetails(profileQuery, groupResId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occoured in getAddedProfileGroupList: {0}", ex);
        }

        return addedProfileGroupList;
    }

    /**
     * Turns each result row into a HashMap with profileId, profileType, profileName, latestVer and
     * profileCollnId. It adds associatedByUser and associatedByUserName only when a user ID is
     * present. A non-null resId adds the executed version and the distributed collection, which
     * are read from the ProfileColln columns. If the query fails, the result is null; a failure
     * during the loop returns the rows read so far.
     */
    private ArrayList setProfileCollectionDetails(SelectQuery profileQuery, Long resId) {
        ArrayList profileList = null;
        HashMap profileMap = null;
        DMDataSetWrapper ds = null;

        try {
            ds = DMDataSetWrapper.executeQuery(profileQuery);
            profileList = new ArrayList();
            while (ds.next()) {
                Long profileId = (Long) ds.getValue("PROFILE_ID");
                String profileName = (String) ds.getValue("PROFILE_NAME");
                int profileType = (Integer) ds.getValue("PROFILE_TYPE");
                int latestVer = (Integer) ds.getValue("PROFILE_VERSION");
                Long profileCollnId = (Long) ds.getValue("COLLECTION_ID");
                Long associatedByUser = (Long) ds.getValue("associatedByUser");
                String associatedByUserName = (String) ds.getValue("associatedByUserName");
                profileMap = new HashMap();
                if (resId != null) {
                    int executionVer = (Integer) ds.getValue("ProfileColln.PROFILE_VERSION");
                    profileMap.put("executionVer", executionVer);

                    // For example, executionVer 2 with latestVer 3 gives isLatestVer false, while
                    // 3 with 3 gives true.
                    if (executionVer < latestVer) {
                        profileMap.put("isLatestVer", false);
                    } else {
                        profileMap.put("isLatestVer", true);
                    }
                    profileMap.put("profiledistributedColln", (Long) ds.getValue("ProfileColln.COLLECTION_ID"));
                }
                profileMap.put("profileId", profileId);
                profileMap.put("profileType", profileType);
                profileMap.put("profileName", SyMUtil.getInstance().decodeURIComponentEquivalent(profileName));
                profileMap.put("latestVer", latestVer);
                profileMap.put("profileCollnId", profileCollnId);
                if (associatedByUser != null) {
                    profileMap.put("associatedByUser", associatedByUser);
                    profileMap.put("associatedByUserName", associatedByUserName);
                }
                profileList.add(profileMap);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in setProfileCollnDetails: {0}", ex);
        }
        return profileList;
    }

    /**
     * Converts the maps from getAddedProfileGroupList into Properties with PROFILE_ID,
     * COLLECTION_ID taken from profiledistributedColln, and commandName. Properties rejects null
     * values, so every map needs profiledistributedColln, which setProfileCollectionDetails adds
     * only when a resource ID was given. A missing value, or a null list, throws an exception that
     * this method does not catch.
     */
    public List getProfileCollnListForGroupListener(List addedProfileGroupList) {
        List profileCollectionList = new ArrayList();
        for (int i = 0; i < addedProfileGroupList.size(); i++) {
            HashMap profileMap = (HashMap) addedProfileGroupList.get(i);
            Long collnId = (Long) profileMap.get("profiledistributedColln");
            Long profileId = (Long) profileMap.get("profileId");
            Properties properties = new Properties();
            properties.put("PROFILE_ID", profileId);
            properties.put("COLLECTION_ID", collnId);
            properties.put("commandName", new BSPProfilesToDeviceDistributionHandler().getProfileCommandName(profileId));
            profileCollectionList.add(properties);
        }
        return profileCollectionList;
    }

    /**
     * profileCollnMap maps profile IDs to the collection IDs being distributed. The method finds
     * unmarked RecentProfileForResource rows in which a given resource holds a given profile with
     * a collection outside those values, then groups the resource IDs by profile. Example: with
     * {10: 100}, device 5 holding profile 10 at collection 99 gives {10: [5]}, and a device at
     * collection 100 is left out.
     */
    public HashMap<Long, List> getDeviceDeletableProfileMap(List resourceList, HashMap profileCollnMap) {
        HashMap<Long, List> excludeProfileForDevice = new HashMap<Long, List>();
        try {
            List excludeDeviceList;
            Set profileIdList = profileCollnMap.keySet();
            Collection collectionIdList = profileCollnMap.values();
            Criteria cResource = new Criteria(new Column("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
            Criteria cProfileId = new Criteria(new Column("RecentProfileForResource", "PROFILE_ID"), profileIdList.toArray(), QueryConstants.IN);
            // NOT_IN checks against all the given collection IDs together, not only the one paired
            // with each profile.
            Criteria cCollectionId = new Criteria(new Column("RecentProfileForResource", "COLLECTION_ID"), collectionIdList.toArray(), QueryConstants.NOT_IN);

            Criteria cMarkedForDelete = new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);

            DataObject DO = BSPUtil.getPersistence().get("RecentProfileForResource", cResource.and(cProfileId).and(cCollectionId).and(cMarkedForDelete));

            if (!DO.isEmpty()) {
                // One database read serves all profiles, and the fetched rows are filtered in
                // memory for each profile. A profile with no matching rows gets no entry.
                Iterator profileIter = profileIdList.iterator();
                while (profileIter.hasNext()) {
                    Long profileId = (Long) profileIter.next();
                    Criteria cProfile = new Criteria(new Column("RecentProfileForResource", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
                    excludeDeviceList = new ArrayList();
                    Iterator excludeRows = DO.getRows("RecentProfileForResource", cProfile);
                    while (excludeRows.hasNext()) {
                        Row resRow = (Row) excludeRows.next();
                        excludeDeviceList.add((Long) resRow.get("RESOURCE_ID"));
                    }
                    if (!excludeDeviceList.isEmpty()) {
                        excludeProfileForDevice.put(profileId, excludeDeviceList);
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getDeviceDeletableProfileMap", e);
        }

        return excludeProfileForDevice;
    }

    /**
     * For each requested profile ID, lists the given resources that belong to a custom group
     * holding that profile unmarked for delete. Groups in excludeGroupId are skipped, and null
     * skips none. Only the keys of profileCollnMap are used. Example: device 5 in groups 7 and 8,
     * both assigned profile 10, appears once, as {10: [5]}, because of the grouping.
     */
    public HashMap getGroupDeviceDeletableProfileMap(List resourceList, HashMap profileCollnMap, List excludeGroupId) {
        HashMap<Long, List> excludeProfileForDevice = new HashMap<Long, List>();

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            Set profileIdList = profileCollnMap.keySet();

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            sQuery.addJoin(new Join("CustomGroupMemberRel", "RecentProfileForGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
            Criteria cResource = new Criteria(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
            Criteria cProfileId = new Criteria(new Column("RecentProfileForGroup", "PROFILE_ID"), profileIdList.toArray(), QueryConstants.IN);

            Criteria cMarkedForDelete = new Criteria(new Column("RecentProfileForGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);

            sQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            sQuery.addSelectColumn(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"));

            Criteria criteria = cResource.and(cProfileId).and(cMarkedForDelete);

            if (excludeGroupId != null) {
                Criteria cGroup = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), excludeGroupId.toArray(), QueryConstants.NOT_IN);
                criteria = criteria.and(cGroup);
            }

            sQuery.setCriteria(criteria);

            List groupList = new ArrayList();
            groupList.add(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            groupList.add(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"));
            GroupByClause grpByCls = new GroupByClause(groupList);
            sQuery.setGroupByClause(grpByCls);

            conn = relapi.getConnection();
            ds = relapi.executeQuery(sQuery, conn);

            while (ds.next()) {
                // Columns are read by position in the order they were added: member resource
                // first, profile second.
                Long resourceId = (Long) ds.getValue(1);
                Long profileId = (Long) ds.getValue(2);

                List excludeList = excludeProfileForDevice.get(profileId);
                if (excludeList == null) {
                    excludeList = new ArrayList();
                }
                excludeList.add(resourceId);
                excludeProfileForDevice.put(profileId, excludeList);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getDeviceDeletableProfileMap", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in getGroupDeviceDeletableProfileMap finally block", ex);
            }
        }
        return excludeProfileForDevice;
    }

}
