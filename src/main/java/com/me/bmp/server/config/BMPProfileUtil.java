/*
 * Builds the query that lists the profiles a group received, and reads a profile's platform type.
 * The query starts from the group's RecentProfileForGroup rows and joins each one to its profile,
 * to the collection the group was given, to the profile's latest version and that version's
 * collection, and to the history row and user that made the association. The method only builds
 * the query, and the caller runs it.
 */
package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/**
 * Profile queries for distribution.
 */
public class BMPProfileUtil {

    /**
     * Created on the first getInstance call and returned to every later call.
     */
    private static BMPProfileUtil profileUtil = null;

    public static BMPProfileUtil getInstance() {
        if (profileUtil == null) {
            profileUtil = new BMPProfileUtil();
        }
        return profileUtil;
    }

    /**
     * The profiles given to the group (one of them when profileId is set): the profile's name, type,
     * latest PROFILE_VERSION and COLLECTION_ID, the distributed version and collection as
     * ProfileColln.PROFILE_VERSION and ProfileColln.COLLECTION_ID, and the user who last associated
     * it as associatedByUser and associatedByUserName.
     */
    public SelectQuery getQueryforProfileCollnGroup(Long groupResId, Long profileId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
        query.addJoin(new Join("RecentProfileForGroup", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        // ProfileToCollection is joined twice, under the aliases ProfileColln and LatestColln. One
        // alias gives the collection the group holds and the other gives the latest version's
        // collection, so both come back in one row, e.g. version 2 distributed while version 3 is
        // latest.
        query.addJoin(new Join("RecentProfileForGroup", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, "RecentProfileForGroup", "ProfileColln", Join.INNER_JOIN));
        query.addJoin(new Join("Profile", "ProfileLatestVersion", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ProfileLatestVersion", "ProfileToCollection", new String[]{"PROFILE_ID", "PROFILE_VERSION"}, new String[]{"PROFILE_ID", "PROFILE_VERSION"}, "ProfileLatestVersion", "LatestColln", Join.INNER_JOIN));
        // Left joins keep profiles that have no history row or no matching user, and their
        // associatedByUser and associatedByUserName are then null.
        query.addJoin(new Join("RecentProfileForGroup", "GroupToProfileHistory", new String[]{"GROUP_ID", "COLLECTION_ID"}, new String[]{"GROUP_ID", "COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("GroupToProfileHistory", "AaaUser", new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID", "PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_NAME", "PROFILE_NAME"));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_TYPE", "PROFILE_TYPE"));
        query.addSelectColumn(Column.getColumn("LatestColln", "PROFILE_VERSION", "PROFILE_VERSION"));
        query.addSelectColumn(Column.getColumn("LatestColln", "COLLECTION_ID", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("ProfileColln", "PROFILE_VERSION"));
        query.addSelectColumn(Column.getColumn("ProfileColln", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("GroupToProfileHistory", "LAST_MODIFIED_BY", "associatedByUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "associatedByUserName"));
        Criteria criteria = new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupResId, QueryConstants.EQUAL);
        // With a null profileId the criteria stay on the group alone, so every profile of the
        // group is returned.
        if (profileId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The profile's PLATFORM_TYPE: 1 or 2, or -1 (also when unset) for all platforms. */
    public int getPlatformType(Long profileId) throws DataAccessException {
        Object platformType = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL)).getFirstValue("Profile", "PLATFORM_TYPE");
        // A null PLATFORM_TYPE maps to -1, and any other value must be an Integer for the cast.
        return platformType == null ? -1 : (Integer) platformType;
    }
}
