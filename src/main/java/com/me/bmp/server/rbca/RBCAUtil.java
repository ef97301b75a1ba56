/*
 * Limits what the logged-in user can see to the devices and custom groups assigned to them. Each
 * scope-aware method reads the current login ID from the auth API, and a user in the
 * "All_Managed_Computer" role skips all filtering. For other users, device scope comes from
 * UserResourceMapping rows. Group scope comes from the CustomGroupExtn creator or owner, OR'd with
 * the technician share criteria. The filters are produced in three forms: Criteria and Join
 * objects for a SelectQuery, SQL fragment strings, and lists or maps of in-scope IDs. getRBCAQuery
 * changes the query it is given in place.
 */
package com.me.bmp.server.rbca;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RBCAUtil {



    /**
     * Instance field, but there is only one instance, so every caller logs through this one
     * logger.
     */
    Logger logger = Logger.getLogger("BMPServiceLogger");

    private static  RBCAUtil rbcaUtil = null;

    private  RBCAUtil(){

    }


    /**
     * Creates the instance lazily on the first call; the private constructor makes this the only
     * way to get one.
     */
    public static RBCAUtil getInstance(){
        if (rbcaUtil == null) {
            rbcaUtil = new RBCAUtil();
        }
        return rbcaUtil;
    }

    /**
     * Returns true only when a login is present and either the user is in the admin role or every
     * requested ID is mapped to the user. For example, a request for [10, 11] with a mapping row
     * only for 10 leaves [11], so it returns false. The input is copied first, so the caller's
     * list is not changed.
     */
    public boolean deviceIdsInScope(List deviceIds) throws Exception{
        List resourceList = new ArrayList(deviceIds);
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                // Fetches only this user's rows whose RESOURCE_ID is one of the requested IDs,
                // rather than every mapping the user has.
                Criteria scopeCriteria = getUserComputerMappingCriteria(loginID).and(new Criteria(new Column("UserResourceMapping", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
                Iterator iterator = DataAccess.get("UserResourceMapping", scopeCriteria).getRows("UserResourceMapping");
                while (iterator.hasNext()) {
                    Row mapRow = (Row) iterator.next();
                    Long resId = (Long) mapRow.get("RESOURCE_ID");
                    // resId is a Long, so this calls remove(Object) and deletes the matching
                    // element, not an index. The list elements must be Longs for anything to
                    // match.
                    resourceList.remove(resId);
                }
            }
            if ((isSOMAdmin) || resourceList.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike deviceIdsInScope, this removes the in-scope groups from the caller's own list. After
     * a false result, that list holds only the out-of-scope group IDs.
     */
    public boolean groupIdsInScope(List groupIds) throws Exception{
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                groupIds.removeAll(this.getGroupsIdsInScope(loginID));
            }
            if ((isSOMAdmin) || groupIds.isEmpty()) {
                return true;
            }
        }
        return false;
    }


    public Criteria getUserComputerMappingCriteria(Long loginId) {
        return new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
    }

    public Criteria getUserCustomGroupCriteria(Long loginId) {
        return new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
    }




    /**
     * Matches groups the given user created or owns. It takes a user ID, not a login ID.
     */
    private Criteria getUserCustomGroupExtnCreatedByCriteria (Long userId){
        //(CustomGroupExtn.CREATED_BY=userId) OR (CustomGroupExtn.OWNED_BY=userId)
        return new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), userId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), userId, QueryConstants.EQUAL));
    }

    private Criteria getUserCustomGroupCriteriaWithStaticGroups (Long loginId){
        // Converts the login ID to a user ID, so the CustomGroupExtn creator and owner columns are
        // compared against the user ID.
        Long userId = DMUserHandler.getUserIdForLoginId(loginId);
        return getUserCustomGroupExtnCreatedByCriteria(userId);
    }

    private Join getCustomGroupExtnJoin (String baseTableName,String baseTableColumn){
        //LEFT JOIN CustomGroupExtn ON baseTable.baseColumn = CustomGroupExtn.RESOURCE_ID
        return new Join(baseTableName, "CustomGroupExtn", new String[]{baseTableColumn}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
    }

    /**
     * The login ID is concatenated straight into the SQL text; a null login ID yields
     * "LOGIN_ID=null". The trailing space lets further text be appended.
     */
    public String getUserComputerMappingCriteriaString(Long loginId) {
        return "UserResourceMapping.LOGIN_ID=" + loginId + " ";
    }

    public String getUserCustomGroupCriteriaString(Long loginId) {
        return "(UserCustomGroupMapping.LOGIN_ID=" + loginId + ") ";
    }


    /**
     * An inner join, so base rows with no UserResourceMapping row are dropped before any criteria
     * apply. getRBCAQuery uses this for device queries.
     */
    public Join getUserComputersMappingJoin(String baseTableName, String baseTableColumn) {
        return new Join(baseTableName, "UserResourceMapping", new String[]{baseTableColumn}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
    }

    public Join getUserCustomGroupMappingJoin(String baseTableName, String baseTableColumn) {
        return new Join(baseTableName, "UserCustomGroupMapping", new String[]{baseTableColumn}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN);
    }

    /**
     * A LEFT JOIN, unlike the inner Join object. Rows are cut to the user's scope only when the
     * caller also appends getResourceCriteria's LOGIN_ID condition.
     */
    public String getUserComputerMappingJoinString(String baseTableName, String baseTableColumn) {
        return " LEFT JOIN UserResourceMapping ON " + baseTableName + "." + baseTableColumn + "=UserResourceMapping.RESOURCE_ID ";
    }

    public String getUserCustomGroupMappingJoinString(String baseTableName, String baseTableColumn) {
        return " LEFT JOIN UserCustomGroupMapping ON " + baseTableName + "." + baseTableColumn + "=UserCustomGroupMapping.GROUP_RESOURCE_ID ";
    }

    /**
     * Reaches CustomGroupExtn through CustomGroup, so the base column must hold a group resource
     * ID. getGroupCriteria's conditions reference CustomGroupExtn, so they need this join.
     */
    public String getCustomGroupExtnJoinString(String baseTableName, String baseTableColumn) {
        return " LEFT JOIN CustomGroup ON " + baseTableName + "." + baseTableColumn + "=CustomGroup.RESOURCE_ID "
                + " LEFT JOIN CustomGroupExtn ON CustomGroup.RESOURCE_ID=CustomGroupExtn.RESOURCE_ID ";
    }



    //Returns the device scope join string for non-admin users, empty otherwise
    public String getResourceJoin(String baseTable, String baseColumn)
            throws Exception {
        // Stays empty when there is no login or the user is an admin, so callers can append the
        // result without checking.
        String returnJoin = "";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                returnJoin = getUserComputerMappingJoinString(baseTable, baseColumn);
            }
        }
        return returnJoin;
    }

    //Returns the group scope join string for non-admin users, empty otherwise
    public String getGroupJoin(String baseTable, String baseColumn)
            throws Exception {
        String returnJoin = "";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                returnJoin = getCustomGroupExtnJoinString(baseTable, baseColumn);
            }
        }
        return returnJoin;
    }

    //Returns the device scope criteria string for non-admin users, (1=1) otherwise
    public String getResourceCriteria() throws Exception {
        // An always-true placeholder, so callers can append it after AND whether or not the user
        // is restricted.
        String returnCrit = " (1=1)";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                returnCrit = getUserComputerMappingCriteriaString(loginID);
            }
        }
        return returnCrit;
    }

    //Returns the group scope criteria string for non-admin users, (1=1) otherwise
    public String getGroupCriteria() throws Exception {
        String returnCrit = "(1=1)";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                Criteria otherTechCGCriteria = null;
                Criteria cgCriteria = this.getUserCustomGroupCriteriaWithStaticGroups(loginID);
                otherTechCGCriteria = this.getTechnicianScopeGroupCriteria(loginID);
                // The technician share criteria can be null. In that case only the creator or
                // owner condition limits the groups.
                if(otherTechCGCriteria != null){
                    cgCriteria = cgCriteria.or(otherTechCGCriteria);
                }
                // Rendered through Criteria.toString() so it can be spliced into SQL built with
                // getGroupJoin.
                returnCrit = cgCriteria.toString();
            }
        }
        return returnCrit;
    }
    //Restricts device or group queries to the logged-in non-admin user's scope
    public SelectQuery getRBCAQuery(SelectQuery selectQuery) throws Exception {
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginID != null) {

                Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                if (!isSOMAdmin) {
                    // The device check wins: a query holding both ManagedResourceBsp and
                    // CustomGroup is filtered by device scope only. A query with neither table is
                    // returned unchanged.
                    boolean managedDeviceTableCheck = selectQuery.getTableList().contains(new Table("ManagedResourceBsp"));
                    boolean managedGroupTableCheck = selectQuery.getTableList().contains(new Table("CustomGroup"));
                    Criteria cgCriteria = null;
                    if (managedDeviceTableCheck) {
                        // Adds the join only when the table is not already in the query, so a
                        // caller-added join is not repeated.
                        if (!selectQuery.getTableList().contains(new Table("UserResourceMapping"))) {
                            selectQuery.addJoin(getUserComputersMappingJoin("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
                        }
                        cgCriteria = getUserComputerMappingCriteria(loginID);
                    } else if (managedGroupTableCheck) {
                        //Get Group Join
                        if (!selectQuery.getTableList().contains(new Table("CustomGroupExtn"))) {
                            selectQuery.addJoin(getCustomGroupExtnJoin("CustomGroup", "RESOURCE_ID"));
                        }
                        Criteria otherTechCGCriteria = null;
                        cgCriteria = this.getUserCustomGroupCriteriaWithStaticGroups(loginID);
                        otherTechCGCriteria = this.getTechnicianScopeGroupCriteria(loginID);
                        if(otherTechCGCriteria != null){
                            cgCriteria = cgCriteria.or(otherTechCGCriteria);
                        }
                    }
                    if (cgCriteria != null) {
                        // ANDs the scope onto any existing filter instead of replacing it, so the
                        // caller's own conditions still hold.
                        Criteria baseCriteria = selectQuery.getCriteria();
                        if (baseCriteria != null) {
                            baseCriteria = baseCriteria.and(cgCriteria);
                        } else {
                            baseCriteria = cgCriteria;
                        }
                        selectQuery.setCriteria(baseCriteria);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting LoginIDs for userID : ", e);
            // Logged and then rethrown, so the caller still sees the failure.
            throw e;
        }
        return selectQuery;
    }
    
    
    /**
     * Does not check the admin role; it always applies the creator, owner and share filter for the
     * given login. It returns an empty list when nothing matches or the read fails.
     */
    public List getGroupsIdsInScope(Long loginID) {
        List groupList = new ArrayList();
        try {
         SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
         // A LEFT JOIN keeps groups with no CustomGroupExtn row; such groups can only pass through
         // the technician share criteria.
         selectQuery.addJoin(this.getCustomGroupExtnJoin("CustomGroup", "RESOURCE_ID"));
         selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
         Criteria otherTechCGCriteria = null;
         Criteria cgCriteria = null;
         cgCriteria = this.getUserCustomGroupCriteriaWithStaticGroups(loginID);
         otherTechCGCriteria = this.getTechnicianScopeGroupCriteria(loginID);
         if(otherTechCGCriteria != null){
             cgCriteria = cgCriteria.or(otherTechCGCriteria);
         }
         selectQuery.setCriteria(cgCriteria);
          DataObject dO = DataAccess.get(selectQuery);
          // Skips reading columns when no group matched, leaving the empty list in place.
          if (!dO.isEmpty()) {
          Iterator iter = dO.getRows("CustomGroup");
          groupList = DBUtil.getColumnValuesAsList(iter, "RESOURCE_ID");
           }
        } catch (DataAccessException e) {
          logger.log(Level.WARNING, "Exception while getting scope grouplist", e);
        }
        return groupList;
      }
      
      /**
       * Lists every resource ID mapped to the login, with no role check. A read failure is logged
       * and gives an empty list instead of an exception.
       */
      public List getDeviceIdsInScope(Long loginID) {
        List resourceList = new ArrayList();
        try {
          DataObject dO = DataAccess.get("UserResourceMapping", new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
          Iterator iterator = dO.getRows("UserResourceMapping");
          resourceList = DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID"); 
        } catch (DataAccessException e) {
          logger.log(Level.SEVERE, "Exception while getting scope resourcelist", e);
        } 
        return resourceList;
      }
      
      /**
       * Returns the subset of the given IDs that are mapped to the current user. An admin gets the
       * same list object back, and a missing login gives an empty list. For example, [10, 11, 12]
       * with mappings for 10 and 12 gives [10, 12], in the order the rows come back.
       */
      public List getEligibleDeviceIdsInScope(List resourceList) throws Exception {
        List targetResourceList = new ArrayList();
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
          Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
          if (isSOMAdmin.booleanValue())
            return resourceList; 
          Criteria cri = (new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
          DataObject dO = DataAccess.get("UserResourceMapping", cri);
          Iterator iterator = dO.getRows("UserResourceMapping");
          targetResourceList = DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
        } 
        return targetResourceList;
      }

    public Criteria getTechnicianScopeGroupCriteria(Long loginID){
        // The criteria are built from the current customer ID through CustomGroupCoreUtil.
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        return CustomGroupCoreUtil.getInstance().getTechnicianCGShareCriteria(customerId, null, null, false, false);
    }

    /**
     * Maps each group resource ID to its Resource NAME, for groups directly mapped to the login
     * through UserCustomGroupMapping. Groups are limited to GROUP_CATEGORY 1 or 5.
     */
    public HashMap getGroupScopeMap(Long loginID) throws DataAccessException {
        HashMap scopeMap = new HashMap();
        SelectQuery sq = null;
        sq = new SelectQueryImpl(Table.getTable("Resource"));
        sq.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[]{1,5}, QueryConstants.IN)));
        sq.addSelectColumn(Column.getColumn("Resource", "*"));
        DataObject dO = DataAccess.get(sq);
        if (!dO.isEmpty()) {
            Iterator itr = dO.getRows("Resource");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // HashMap keys are unique, so a group that comes back more than once keeps only
                // the last name read.
                scopeMap.put(row.getLong("RESOURCE_ID"), row.getString("NAME"));
            }
        }
        return scopeMap;
    }

    /**
     * Maps each branch office ID mapped to the login to its BRANCH_OFFICE_NAME. It returns an
     * empty map when there are no mappings, and read errors propagate to the caller.
     */
    public HashMap getBranchOfficeScopeMap(Long loginID) throws DataAccessException {

        HashMap scopeMap = new HashMap();
        SelectQuery sq = null;
        sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        sq.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
        DataObject dO = DataAccess.get(sq);
        if (!dO.isEmpty()) {
            Iterator itr = dO.getRows("BranchOfficeDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                scopeMap.put(row.getLong("BRANCH_OFFICE_ID"), row.getString("BRANCH_OFFICE_NAME"));
            }
        }
        return scopeMap;
    }
}
