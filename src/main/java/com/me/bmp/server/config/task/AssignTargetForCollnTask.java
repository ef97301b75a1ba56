/*
 * Applies a scheduled change of target groups to one or more profile collections, then refreshes
 * the files that describe those collections. For each collection, executeTask prunes the existing
 * filters with checkAndUpdateOldFilter. It turns the surviving ids into a target tree through
 * getDomainResourceRel and convertTargetData, saves that tree, writes filter.xml, and records
 * profile association or removal for the devices the groups resolve to. The domains touched are
 * written to ClientMetaData and regenerated through generateMetaDataXMLs, which reads the
 * collection DataObject that executeTask stores in the task properties. One notification listing
 * the affected resources is sent after the loop ends.
 */
package com.me.bmp.server.config.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.PersistFilter;
import com.adventnet.sym.server.filter.TargetsUpdateUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.config.BMPConfigHandler;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.profiles.BMPProfileDistributionListHandler;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.status.GroupCollectionStatusSummary;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduler task entered through executeTask. Its properties carry the collection ids, the group
 * ids to add ("resourceList") and to remove ("excludeList"), the user's scope map and type, a
 * profile-to-collection map, and the login id.
 */
public class AssignTargetForCollnTask implements SchedulerExecutionInterface {

    /**
     * Logger for general configuration messages. Association and removal events are written to the
     * separate "BMPProfileConfigLogger" logger.
     */
    Logger logger = Logger.getLogger("BMPConfigLogger");

    /**
     * Collections are processed in list order inside one try block. An exception on any collection
     * is logged, and it stops both the remaining collections and the final notification. Changes
     * already written for earlier collections stay in place. collectionList must be present, while
     * resourceList, excludeList and scopeMap may be absent.
     */
    @Override
    public void executeTask(Properties taskProps) {
        List saveNewFilterList;
        // The three lists hold Long ids. collectionList is read without a null check, so the task
        // needs it. The other two are null-checked before they are copied.
        List addResourceList = (List) taskProps.get("resourceList");
        List removeResourceList = (List) taskProps.get("excludeList");
        List collectionIdVector = (List) taskProps.get("collectionList");
        HashMap scopeMap = (HashMap) taskProps.get("scopeMap");
        HashMap profileCollnMap = (HashMap) taskProps.get("profileCollnMap");
        Long loginId = (Long) taskProps.get("loginID");
        // Gathers device ids from both the add branch and the remove branch across every
        // collection. Being an ArrayList, it can hold the same id more than once.
        List resourceListToNotifyProfileChanges = new ArrayList();
        try {
            for (int i = 0; i < collectionIdVector.size(); i++) {
                Long collnId = (Long) collectionIdVector.get(i);
                BSPProfileHandler bspProfileHandler = new BSPProfileHandler();
                Long profileId = bspProfileHandler.getProfileIDFromCollectionID(collnId);
                // Both the start and update times are epoch seconds, obtained by dividing
                // milliseconds by 1000.
                BMPConfigHandler.addOrUpdateProfileCollectionStatus(collnId, System.currentTimeMillis() / 1000L, System.currentTimeMillis() / 1000L);
                DataObject oldCollDO = ConfigHandler.getInstance().getCollectionDO(collnId);
                // Stored before the metadata step at the end of this iteration, because
                // generateMetaDataXMLs reads "collectionDO" from these same properties. It is
                // overwritten for each collection, so it always matches the current collnId.
                taskProps.put("collectionDO", oldCollDO);
                JSONObject scopeJSON = new JSONObject();
                scopeJSON.put("loginID", loginId);
                // User scope is added only when a non-empty scope map was passed. Without it,
                // checkAndUpdateOldFilter works with scopeType -1, and convertTargetData uses the
                // domain-based scope that getDomainResourceRel produces.
                if ((scopeMap != null) && (scopeMap.size() > 0)) {
                    scopeJSON.put("scopeMap", scopeMap);
                    scopeJSON.put("scopeType", taskProps.get("scopeType"));
                }

                List oldFiltersList = FilterUtil.getFilters(collnId);
                // Reads the custom-group and remote-office scope mappings of every filter attached
                // to this collection. The left joins keep filters that have no mapping. This query
                // runs here for the state before the change and again after the new filters are
                // saved.
                SelectQuery scopeSQ = new SelectQueryImpl(Table.getTable("FilterToCollection"));
                scopeSQ.addJoin(new Join("FilterToCollection", "FilterToCustomGroupMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
                scopeSQ.addJoin(new Join("FilterToCollection", "FilterToRemoteOfficeMap", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));

                scopeSQ.addSelectColumn(new Column("FilterToCustomGroupMap", "*"));
                scopeSQ.addSelectColumn(new Column("FilterToRemoteOfficeMap", "*"));
                scopeSQ.setCriteria(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collnId, QueryConstants.EQUAL));

                DataObject oldScopeCgDO = DataAccess.get(scopeSQ);

                // The scope rows are appended so that the merged DataObject in
                // checkAndUpdateOldFilter contains FilterToCustomGroupMap and
                // FilterToRemoteOfficeMap. An empty result is skipped, and every filter then
                // counts as unscoped.
                if (!oldScopeCgDO.isEmpty()) {
                    oldFiltersList.add(oldScopeCgDO);
                }

                // Fresh copies are made for each collection because checkAndUpdateOldFilter
                // removes ids from the lists it receives. Without the copies, ids pruned for one
                // collection would be missing when the next collection is processed.
                List addIncludeList = new ArrayList();
                List filterToRemoveList = new ArrayList();
                if (addResourceList != null) {
                    addIncludeList = new ArrayList(addResourceList);
                }
                if (removeResourceList != null) {
                    filterToRemoveList = new ArrayList(removeResourceList);
                }

                // Returns a copy of the old filters with the redundant filter or value rows
                // deleted. It also shrinks addIncludeList and filterToRemoveList to the ids that
                // still need work. The deletions reach the database at the DataAccess.update call
                // below.
                DataObject modifiedOldDO = checkAndUpdateOldFilter(oldFiltersList, addIncludeList, filterToRemoveList, scopeJSON);
                JSONObject resourceJSON = new JSONObject();

                JSONObject target_data_Map = new JSONObject();
                JSONObject returnJSON = new JSONObject();

                // Both result skeletons need "domains", "target_data" and "customerID", because
                // getDomainResourceRel reads all three keys. One skeleton holds additions and the
                // other holds removals.
                Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collnId);
                returnJSON.put("domains", new ArrayList());
                returnJSON.put("target_data", target_data_Map);
                returnJSON.put("customerID", customerID);
                Object include;
                List includeList = null;
                include = resourceJSON.opt("includeList");
                JSONObject returnJSONRemove = new JSONObject();
                JSONObject target_data_MapRemove = new JSONObject();
                returnJSONRemove.put("domains", new ArrayList());
                returnJSONRemove.put("target_data", target_data_MapRemove);
                returnJSONRemove.put("customerID", customerID);
                if (include != null) {
                    includeList = JSONUtil.convertJSONArrayToList((JSONArray) include);
                    if (addIncludeList != null) {
                        addIncludeList.removeAll(includeList);
                    }
                }
                // Fills target_data with the surviving add ids and sets "scopeMap" to the touched
                // domain names with scopeType 4. That key is what convertTargetData reads.
                this.getDomainResourceRel(returnJSON, addIncludeList, false);
                if (includeList != null) {
                    this.getDomainResourceRel(returnJSON, includeList, false);
                }
                HashSet domainSetHash = new HashSet();
                // When the user has a scope, it replaces the domain-based scope just set. The main
                // target row then lists the user's scope ids instead of domain names.
                if (scopeJSON.has("scopeMap")) {
                    returnJSON.put("scopeMap", scopeJSON.get("scopeMap"));
                    returnJSON.put("scopeType", scopeJSON.get("scopeType"));
                }
                // Safe to call here because getDomainResourceRel always puts a scopeMap, even when
                // the add list is empty.
                JSONObject target_data = convertTargetData(collnId, returnJSON);
                String filterFileNameComplete = BSPMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collnId, "filter.xml");
                // Old-filter deletions are persisted before the new filter is saved and before the
                // filters are reloaded. That way the domain list and filter.xml built below
                // reflect both the pruning and the addition.
                DataAccess.update(modifiedOldDO);
                saveNewFilterList = new ArrayList();
                // A new filter is saved only when some add ids survived pruning. If every id was
                // already covered by an existing filter, nothing is saved and the association
                // branch below is skipped.
                if (addIncludeList != null && addIncludeList.size() > 0) {
                    saveNewFilterList = ConfigHandler.getInstance().saveFilterData(collnId, PersistFilter.getInstance().getNewTargetDOList(target_data, loginId, ""));
                }
                List filtersListAfterUpdate = FilterUtil.getFilters(collnId);
                List domainList = new ArrayList();
                Integer filterType = FilterUtil.getFilterType(collnId);
                // For filter types 12 and 10, the customer's complete domain list is used. Other
                // types use only the domains named in the collection's current filters.
                if (filterType != 12 && filterType != 10) {
                    domainList = TargetBasedConfigHandler.getInstance().getDomainNetBIOSNames(filtersListAfterUpdate);
                } else {
                    domainList = TargetBasedConfigHandler.getInstance().getDomainNetBIOSNames(customerID);
                }

                // Re-run after the update and save, so the scope rows of a newly saved filter are
                // included in filter.xml.
                DataObject scopeCgDO = DataAccess.get(scopeSQ);

                if (!scopeCgDO.isEmpty()) {
                    filtersListAfterUpdate.add(scopeCgDO);
                }
                // All current filter DataObjects plus their scope rows are merged into one and
                // written to the filter.xml path computed above.
                DCMetaDataUtil.getInstance().generateXML(DBUtil.mergeDOs(filtersListAfterUpdate), filterFileNameComplete);

                BMPProfileAssociateHandler bmpProfileHandler = new BMPProfileAssociateHandler();
                int platformtype = BMPProfileUtil.getInstance().getPlatformType(profileId);
                // The set removes duplicate domain names gathered from the filters and, below,
                // from the removal targets.
                domainSetHash.addAll(domainList);
                if (saveNewFilterList != null && saveNewFilterList.size() > 0) {
                    DataObject addFilterDO = DBUtil.mergeDOs(saveNewFilterList);
                    List incresourceList = new ArrayList();
                    // Resolves the saved filters to device ids. When the profile's platform type
                    // is -1, the lists for platform types 1 and 2 are concatenated. Both branches
                    // then keep only managed computers.
                    List resourceIdList = TargetsUpdateUtilNew.getTargetResourceIdList(addFilterDO, 1, customerID, platformtype);
                    if (platformtype == -1) {
                        incresourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList, 1, -1);
                        incresourceList.addAll(TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList, 2, -1));
                        incresourceList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(incresourceList);
                    } else {
                        incresourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList, platformtype, -1);
                        incresourceList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(incresourceList);
                    }

                    // Records the association: target ids, the groups' recent profile and history,
                    // the devices' recent profile and history, then the status and profile
                    // summaries. The boolean passed to these calls is false here and true in the
                    // removal branch.
                    bmpProfileHandler.addTargetIDsForCollectionProfile(collnId, incresourceList, "--", false);
                    bmpProfileHandler.addOrUpdateRecentProfileForGroup(addIncludeList, profileId, collnId, false);
                    // History rows store the user id resolved from the login id, not the login id
                    // itself.
                    bmpProfileHandler.addOrUpdateGroupProfileHistory(addIncludeList, profileId, collnId, DMUserHandler.getUserID(loginId));
                    bmpProfileHandler.addOrUpdateRecentProfileForResource(incresourceList, profileId, collnId, false);
                    bmpProfileHandler.addOrUpdateResourceProfileHistory(incresourceList, profileId, collnId, true, DMUserHandler.getUserID(loginId));
                    GroupCollectionStatusSummary.getInstance().updateGroupCollectionStatusSummary(addIncludeList, collnId);
                    bmpProfileHandler.updateGroupProfileSummary(addIncludeList);
                    bmpProfileHandler.updateDeviceProfileSummary(incresourceList);
                    resourceListToNotifyProfileChanges.addAll(incresourceList);
                    // Tab-separated audit line of profile, collection, kind, platform, action,
                    // group ids and device ids. The removal branch logs the same format with
                    // PROFILE_DIS_ASSOCIATION.
                    Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tGroupID: {5}; Group memeber resourceID: {6}", new Object[]{profileId, collnId, "Profile", platformtype, "PROFILE_ASSOCIATION", addIncludeList, incresourceList});
                }
                // Removal branch. The ids are resolved with the same getDomainResourceRel call as
                // additions (exclude false), so groups are expanded in the same way before their
                // devices are computed.
                if (filterToRemoveList != null && filterToRemoveList.size() > 0) {
                    this.getDomainResourceRel(returnJSONRemove, filterToRemoveList, false);
                    if (scopeJSON.has("scopeMap")) {
                        returnJSONRemove.put("scopeMap", scopeJSON.get("scopeMap"));
                        returnJSONRemove.put("scopeType", scopeJSON.get("scopeType"));
                    }
                    JSONObject target_data_remove = convertTargetData(collnId, returnJSONRemove);
                    DataObject removeFilterDO = new WritableDataObject();
                    // Each list element is an Object[] whose first entry is a filter DataObject,
                    // and these are merged into one. The merged DataObject is only used to resolve
                    // the group's devices; nothing here saves it.
                    List removeFilterList = PersistFilter.getInstance().getNewTargetDOList(target_data_remove, (Long) taskProps.get("loginID"), "");
                    for (int j = 0; j < removeFilterList.size(); j++) {
                        Object[] filterObj = (Object[]) removeFilterList.get(j);
                        removeFilterDO.merge((DataObject) filterObj[0]);
                    }
                    List remresourceList = new ArrayList();
                    List resourceIdList = TargetsUpdateUtilNew.getTargetResourceIdList(removeFilterDO, 1, customerID, platformtype);
                    if (platformtype == -1) {
                        remresourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList, 1, -1);
                        remresourceList.addAll(TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList, 2, -1));
                        remresourceList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(remresourceList);
                    } else {
                        remresourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList, platformtype, -1);
                        remresourceList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(remresourceList);
                    }
                    BMPProfileDistributionListHandler bmpProfileDistributionListHandler = new BMPProfileDistributionListHandler();

                    // Per-profile lists of devices that may lose the profile through the group
                    // rules and through the device rules. Both lists come from the removed devices
                    // and the passed profile-to-collection map.
                    HashMap<Long, List> groupDeletableProfileMap = bmpProfileDistributionListHandler.getGroupDeviceDeletableProfileMap(remresourceList, profileCollnMap, filterToRemoveList);
                    HashMap<Long, List> deviceDeletableProfileMap = bmpProfileDistributionListHandler.getDeviceDeletableProfileMap(remresourceList, profileCollnMap);
                    Map<Long, List> profileIdForDirectProfileRemoval = new HashMap<>();
                    profileIdForDirectProfileRemoval.put(collnId, bmpProfileHandler.getResourceListForWhichDirectProfileRemovalSafe(profileId, remresourceList));
                    bmpProfileHandler.addOrUpdateRecentProfileForGroup(filterToRemoveList, profileId, collnId, true);
                    bmpProfileHandler.addOrUpdateGroupProfileHistory(filterToRemoveList, profileId, collnId, DMUserHandler.getUserID(loginId));
                    // Works out which removed devices still need a removal record. For example,
                    // removed devices [11,12,13,14], group-deletable [11], device-deletable [12]
                    // and yet-to-apply [13] leave [14]. Device 13 has its recent-profile entry
                    // deleted, and 14 is marked through the true-flag calls.
                    List remainingGroupMemberIdList = new ArrayList(remresourceList);
                    List removableIdList = groupDeletableProfileMap.get(profileId);
                    if (removableIdList != null) {
                        remainingGroupMemberIdList.removeAll(removableIdList);
                    }
                    removableIdList = deviceDeletableProfileMap.get(profileId);
                    if (removableIdList != null) {
                        remainingGroupMemberIdList.removeAll(removableIdList);
                    }
                    List yetToApplyList = bmpProfileHandler.getYettoApplyResourceList(remainingGroupMemberIdList, collnId);
                    remainingGroupMemberIdList.removeAll(yetToApplyList);

                    // Devices that never received the profile have their recent-profile entry
                    // deleted instead of being marked as removed.
                    bmpProfileHandler.deleteRecentProfileForResourceListCollection(yetToApplyList, collnId);
                    bmpProfileHandler.addTargetIDsForCollectionProfile(collnId, remainingGroupMemberIdList, "--", true);
                    bmpProfileHandler.addOrUpdateRecentProfileForResource(remainingGroupMemberIdList, profileId, collnId, true);
                    GroupCollectionStatusSummary.getInstance().updateGroupCollectionStatusSummary(filterToRemoveList, collnId);
                    // The summaries are recomputed for every removed device, not only for those
                    // left in remainingGroupMemberIdList.
                    BMPProfileAssociateHandler.getInstance().updateGroupProfileSummary(filterToRemoveList);
                    BMPProfileAssociateHandler.getInstance().updateDeviceProfileSummary(remresourceList);
                    resourceListToNotifyProfileChanges.addAll(remresourceList);
                    Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tGroupID: {5}; Group memeber resourceID: {6}", new Object[]{profileId, collnId, "Profile", platformtype, "PROFILE_DIS_ASSOCIATION", filterToRemoveList, remresourceList});
                }
                // If the removal branch did not run, "domains" is still the empty list put
                // earlier, so this loop adds nothing.
                JSONArray nameSpaces = (JSONArray) returnJSONRemove.opt("domains");
                int nsSize = nameSpaces.length();
                for (int s = 0; s < nsSize; s++) {
                    domainSetHash.add(nameSpaces.get(s));
                }

                // For each touched domain, inserts or updates the ClientMetaData row keyed by
                // "bspcollections", the domain and the customer. The stored path is the client
                // data directory followed by domains and the lowercased name; "CORP", for example,
                // becomes .../domains/corp.
                for (Iterator ir = domainSetHash.iterator(); ir.hasNext();) {
                    String ns = (String) ir.next();
                    DataObject resultDO = BSPMetaDataUtil.getInstance().getMetaData("bspcollections", ns, customerID);
                    String metaDataFileName = "bspcollections.xml";
                    logger.log(Level.INFO, "Final MetaData File Name : {0}", metaDataFileName);
                    // A missing row is created with all columns. An existing row only gets a new
                    // time, file name and path.
                    if (resultDO.isEmpty()) {
                        Row mdRow = new Row("ClientMetaData");
                        mdRow.set("META_DATA_KEY", "bspcollections");
                        mdRow.set("CUSTOMER_ID", customerID);
                        mdRow.set("DOMAIN_NETBIOS_NAME", ns);
                        mdRow.set("META_DATA_FILE_NAME", metaDataFileName);
                        mdRow.set("META_DATA_FILE_PATH", BSPMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator + "domains" + File.separator + ns.toLowerCase());
                        mdRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000L);
                        resultDO.addRow(mdRow);
                        SyMUtil.getPersistence().add(resultDO);
                    } else {
                        Row mdRow = resultDO.getRow("ClientMetaData");
                        mdRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000L);
                        mdRow.set("META_DATA_FILE_NAME", metaDataFileName);
                        mdRow.set("META_DATA_FILE_PATH", BSPMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator + "domains" + File.separator + ns.toLowerCase());
                        resultDO.updateRow(mdRow);
                        SyMUtil.getPersistence().update(resultDO);
                    }
                    String domainsDir = "domains" + File.separator + ns.toLowerCase();
                    // Registers the same lowercased domain directory in the master repository. The
                    // value 300 is passed through as given.
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepository(ns, domainsDir, DCMetaDataUtil.getInstance().getMetaDataFileNameForKey("metaData"), 300, customerID);

                }

                // Regenerates metadata for the touched domains with collection type 3, platform 1
                // and state 110. Because the state is not 2, collection metadata is generated, and
                // domain and master metadata follow because the last flag is true.
                generateMetaDataXMLs(new ArrayList(domainSetHash), collnId, 3, 1, customerID, 110, taskProps, true);
            }
            // One notification with command "profile" goes to every device collected across all
            // collections, including duplicates and an empty list.
            Properties props = new Properties();
            props.put("resource_id", resourceListToNotifyProfileChanges);
            props.put("command", "profile");
            NotificationHandler.getInstance().sendNotification(props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception Occurred in collection deployment task", e);
        }
    }

    /**
     * Reads existing include and exclude ids from filter DataObjects. It merges the list and
     * visits component expressions of classes 16, 9 and 25, without checking the expression type.
     * Each component value's string ID is parsed to Long and filed by its expression's IS_EXCLUDE
     * flag. A null list yields three empty collections.
     */
    public JSONObject getOldResList(List oldResListDO)
            throws Exception {
        JSONObject jsonObject = new JSONObject();
        List includeList = new ArrayList();
        List excludeList = new ArrayList();
        HashSet domains = new HashSet();
        if (oldResListDO != null) {
            DataObject dataObject = DBUtil.mergeDOs(oldResListDO);
            Iterator iterator = dataObject.getRows("FilterComponentExpr", new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"), new int[]{16, 9, 25}, QueryConstants.IN));

            while (iterator.hasNext()) {
                Row filter = (Row) iterator.next();
                Iterator filterComponent = dataObject.getRows("FilterComponentValue", new Criteria(new Column("FilterComponentValue", "FILTER_COMP_EXPR_ID"), filter.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL));
                while (filterComponent.hasNext()) {
                    if (filter != null) {
                        Boolean exclude = (Boolean) filter.get("IS_EXCLUDE");
                        Row filterComp = (Row) filterComponent.next();
                        if (exclude) {
                            // ID is stored as a String, so a non-numeric value throws
                            // NumberFormatException out of this method.
                            excludeList.add(Long.parseLong((String) filterComp.get("ID")));
                        } else {
                            includeList.add(Long.parseLong((String) filterComp.get("ID")));
                        }
                        String domain = (String) filterComp.get("DOMAIN_NAME");
                        // Domains that are empty, "DOMAIN_NOT_APPLICABLE" or "--" (any case) are
                        // skipped. The HashSet drops repeats.
                        if ((!domain.isEmpty()) && (!domain.equalsIgnoreCase("DOMAIN_NOT_APPLICABLE")) && (!domain.equalsIgnoreCase("--"))) {
                            domains.add(domain);
                        }
                    }
                }
            }
        }
        jsonObject.put("includeList", includeList);
        jsonObject.put("excludeList", excludeList);
        jsonObject.put("domains", domains);
        return jsonObject;
    }

    /**
     * Compares the old filters of a collection with the requested include and exclude ids,
     * weighing the user's scope against each filter's scope. It returns a DataObject with
     * redundant filter or value rows deleted, and removes from the two passed lists the ids that
     * need no further work. If oldFilterDOList is null, it returns an empty DataObject and leaves
     * the lists unchanged. scopeJSON must contain loginID.
     */
    public DataObject checkAndUpdateOldFilter(List oldFilterDOList, List includeList, List excludeList, JSONObject scopeJSON) throws Exception {
        DataObject dataObject = new WritableDataObject();
        // Deletions go to updateDo, a second merge of the same list, while all lookups read
        // dataObject.
        DataObject updateDo = new WritableDataObject();
        if (oldFilterDOList != null) {
            List userFullScopeList = new ArrayList();
            List notIncludeList = new ArrayList();
            List notExcludeList = new ArrayList();
            // A user in the "All_Managed_Computer" role counts as admin, and admins may delete
            // scoped filters regardless of scope level.
            boolean isAdmin = DMUserHandler.isUserInRole(scopeJSON.getLong("loginID"), "All_Managed_Computer");
            int scopeType = -1;
            if (scopeJSON.has("scopeMap")) {
                JSONObject scopeObj = scopeJSON.getJSONObject("scopeMap");
                // Scope map keys are strings, which is why ids are compared through Long.parseLong
                // and string concatenation below.
                userFullScopeList.addAll(scopeObj.keySet());
                scopeType = scopeJSON.getInt("scopeType");
            }
            dataObject = DBUtil.mergeDOs(oldFilterDOList);
            updateDo = DBUtil.mergeDOs(oldFilterDOList);
            for (Iterator filterItr = dataObject.getRows("Filter"); filterItr.hasNext();) {
                Row filterRow = (Row) filterItr.next();
                List scopeList = new ArrayList();
                // scopeLevel is 0 for a filter with no scope mapping. It is 1 when the filter
                // holds scope ids outside the user's scope, or when the scope type differs. It is
                // 2 when both sets match exactly, and 3 when the user's scope contains the
                // filter's and more.
                int scopeLevel = 0;
                boolean isAdminFilter = true;
                // Copied for each filter because matching removes entries from it.
                List userScopeList = new ArrayList(userFullScopeList);
                if (dataObject.containsTable("FilterToCustomGroupMap")) {
                    Iterator scopeItr = dataObject.getRows("FilterToCustomGroupMap", new Criteria(Column.getColumn("FilterToCustomGroupMap", "FILTER_ID"), filterRow.get("FILTER_ID"), QueryConstants.EQUAL));
                    scopeList = DBUtil.getColumnValuesAsList(scopeItr, "GROUP_RESOURCE_ID");
                    if (scopeList.size() > 0) {
                        isAdminFilter = false;
                        // Matching is done only when the user's scope type is 3. For example, user
                        // scope {5,7} with filter groups [5,7] gives level 2, with [5] gives level
                        // 3, and with [5,9] gives level 1 because 9 is left over.
                        if (scopeType == 3) {
                            for (int s = 0; s < userScopeList.size(); s++) {
                                Long scopeId = Long.parseLong(userScopeList.get(s) + "");
                                if (scopeList.contains(scopeId)) {
                                    scopeList.remove(scopeId);
                                    userScopeList.remove(scopeId + "");
                                    // The match removed the element at index s, so s is stepped
                                    // back to re-examine the element that moved into that slot.
                                    s--;
                                }
                            }
                            if (scopeList.size() > 0) {
                                scopeLevel = 1;
                            } else if ((scopeList.size() == 0) && (userScopeList.size() == 0)) {
                                scopeLevel = 2;
                            } else if (userScopeList.size() > 0) {
                                scopeLevel = 3;
                            }
                        } else {
                            scopeLevel = 1;
                        }
                    }
                }
                // Same logic for remote-office scope, matching only when scopeType is 2. If a
                // filter has rows in both tables, this block's scopeList and scopeLevel replace
                // the earlier ones.
                if (dataObject.containsTable("FilterToRemoteOfficeMap")) {
                    Iterator scopeItr = dataObject.getRows("FilterToRemoteOfficeMap", new Criteria(Column.getColumn("FilterToRemoteOfficeMap", "FILTER_ID"), filterRow.get("FILTER_ID"), QueryConstants.EQUAL));
                    scopeList = DBUtil.getColumnValuesAsList(scopeItr, "BRANCH_OFFICE_ID");
                    if (scopeList.size() > 0) {
                        isAdminFilter = false;
                        if (scopeType == 2) {
                            for (int s = 0; s < userScopeList.size(); s++) {
                                Long scopeId = Long.parseLong(userScopeList.get(s) + "");
                                if (scopeList.contains(scopeId)) {
                                    scopeList.remove(scopeId);
                                    userScopeList.remove(scopeId + "");
                                    s--;
                                }
                            }
                            if (scopeList.size() > 0) {
                                scopeLevel = 1;
                            } else if ((scopeList.size() == 0) && (userScopeList.size() == 0)) {
                                scopeLevel = 2;
                            } else if (userScopeList.size() > 0) {
                                scopeLevel = 3;
                            }
                        } else {
                            scopeLevel = 1;
                        }
                    }
                }

                // Only expressions of type 0 are examined, and within them only component classes
                // 16 and 25.
                Criteria filterExpCri = new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"), filterRow.get("FILTER_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"), 0, QueryConstants.EQUAL));
                Iterator filterExpItr = dataObject.getRows("FilterExpression", filterExpCri);
                List filterExpList = DBUtil.getColumnValuesAsList(filterExpItr, "FILTER_EXPRESSION_ID");

                Criteria filterCompExpCri = new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"), new int[]{16, 25}, QueryConstants.IN).and(new Criteria(new Column("FilterComponentExpr", "FILTER_EXPRESSION_ID"), filterExpList.toArray(), QueryConstants.IN));
                Iterator filterCompExpItr = dataObject.getRows("FilterComponentExpr", filterCompExpCri);
                while (filterCompExpItr.hasNext()) {
                    Row filterCompExpRow = (Row) filterCompExpItr.next();
                    if ((includeList != null) && (includeList.size() > 0)) {
                        // FilterComponentValue.ID holds strings, so the requested ids are
                        // converted to strings for the IN and NOT_IN criteria.
                        List includeIds = (ArrayList) includeList.stream().map(Object::toString).collect(Collectors.toList());
                        Criteria filterCompCri = new Criteria(new Column("FilterComponentValue", "FILTER_COMP_EXPR_ID"), filterCompExpRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL);
                        Criteria targetCri = new Criteria(Column.getColumn("FilterComponentValue", "ID"), includeIds.toArray(), QueryConstants.IN);
                        Criteria nonTargetCri = new Criteria(Column.getColumn("FilterComponentValue", "ID"), includeIds.toArray(), QueryConstants.NOT_IN);
                        // A null NOT_IN row means every value of this component is in includeList.
                        // If the user is admin or scopeLevel is above 1, two outcomes are
                        // possible. An admin filter, or one with an exact scope, keeps its row and
                        // its values are marked as already present. A scoped filter is
                        // deleted when the user is admin or has the wider scope. Either way, break
                        // stops checking this filter's other components.
                        if ((dataObject.getRow("FilterComponentValue", filterCompCri.and(nonTargetCri)) == null) && ((isAdmin) || (scopeLevel > 1))) {
                            if ((isAdminFilter) || ((!isAdminFilter) && (scopeLevel == 2))) {
                                dataObject.getRows("FilterComponentValue", filterCompCri).forEachRemaining(value -> notIncludeList.add(Long.parseLong(((Row) value).get("ID") + "")));
                                break;
                            }
                            if ((!isAdminFilter) && ((isAdmin) || (scopeLevel == 3))) {
                                updateDo.deleteRow(filterRow);
                                break;
                            }
                        }
                        // Handles values of this component that are among the requested ids. A
                        // scoped filter that is not an exact match has these value rows deleted
                        // when the user is admin or has the wider scope (level 3). At level 1 for
                        // a non-admin, the row stays and the id stays requested. For an admin
                        // filter or an exact scope, the id is marked as already present.
                        for (Iterator filterComponentItr = dataObject.getRows("FilterComponentValue", filterCompCri.and(targetCri)); filterComponentItr.hasNext();) {
                            Row filterComp = (Row) filterComponentItr.next();
                            if ((!isAdminFilter) && ((isAdminFilter) || (scopeLevel != 2))) {
                                if (isAdminFilter) {
                                    continue;
                                }
                                if ((isAdmin) || (scopeLevel == 3)) {
                                    updateDo.deleteRow(filterComp);
                                }
                            } else {
                                notIncludeList.add(Long.parseLong(filterComp.get("ID") + ""));
                            }
                        }
                    }
                    // The exclusion pass runs on the same component, unless the include pass above
                    // broke out of the loop.
                    if ((excludeList != null) && (excludeList.size() > 0)) {
                        List excludeIds = (ArrayList) excludeList.stream().map(Object::toString).collect(Collectors.toList());
                        Criteria filterCompCri = new Criteria(new Column("FilterComponentValue", "FILTER_COMP_EXPR_ID"), filterCompExpRow.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL);
                        Criteria targetCri = new Criteria(Column.getColumn("FilterComponentValue", "ID"), excludeIds.toArray(), QueryConstants.IN);
                        Criteria nonTargetCri = new Criteria(Column.getColumn("FilterComponentValue", "ID"), excludeIds.toArray(), QueryConstants.NOT_IN);
                        // If every value of this component is being removed and the user is admin
                        // or the scope level is above 1, the whole filter row is deleted. break
                        // then skips this filter's remaining components.
                        if ((dataObject.getRow("FilterComponentValue", filterCompCri.and(nonTargetCri)) == null) && ((isAdmin) || (scopeLevel > 1))) {
                            if ((isAdmin) || ((!isAdminFilter) && (scopeLevel > 1))) {
                                updateDo.deleteRow(filterRow);
                                break;
                            }
                            if (((isAdminFilter) && (!isAdmin)) || ((!isAdminFilter) && (scopeLevel == 1))) {
                                notExcludeList = excludeList;
                            }
                        }
                        // For each value being removed, a non-admin user on an admin filter or a
                        // level-1 filter keeps the row, and the id is recorded in notExcludeList.
                        // In every other case the value row is deleted from updateDo.
                        for (Iterator filterComponentItr = dataObject.getRows("FilterComponentValue", filterCompCri.and(targetCri)); filterComponentItr.hasNext();) {
                            Row filterComp = (Row) filterComponentItr.next();
                            if ((!isAdmin) && ((isAdminFilter) || (scopeLevel <= 1))) {
                                if (((isAdminFilter) && (!isAdmin)) || ((!isAdminFilter) && (scopeLevel == 1))) {
                                    notExcludeList.add(Long.parseLong(filterComp.get("ID") + ""));
                                }
                            } else {
                                updateDo.deleteRow(filterComp);
                            }
                        }
                    }
                }
            }
            // These calls mutate the caller's lists. The include ids left over become a new
            // filter, and the exclude ids left over drive the removal of device associations in
            // executeTask.
            includeList.removeAll(notIncludeList);
            excludeList.removeAll(notExcludeList);

        }
        return updateDo;
    }

    /**
     * Prepares flags from the collection and delegates to generateMetaData, then regenerates
     * master metadata when generateDomainMeta is true. collectionProps must hold "collectionDO",
     * and may hold "genereteTrashMeta" and "OLD_APPLY_TYPE". Any failure is logged with the
     * properties and rethrown as SyMException 1002.
     */
    public void generateMetaDataXMLs(List nameSpaces, Long collectionID, Integer collnType, Integer platFormID, Long customerID, Integer collnState, Properties collectionProps, Boolean generateDomainMeta)
            throws SyMException {
        try {
            Boolean generateCollnMetedata = Boolean.TRUE;
            // State 2 suppresses collection metadata; any other state, such as 110 from
            // executeTask, generates it.
            if (collnState.intValue() == 2) {
                generateCollnMetedata = Boolean.FALSE;
            }
            Boolean genereteTrashMeta = (Boolean) collectionProps.get("genereteTrashMeta");
            DataObject collnDO = (DataObject) collectionProps.get("collectionDO");
            Integer applyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");

            // A missing APPLY_TYPE defaults to 1.
            if (applyType == null) {
                applyType = 1;

            }

            Integer oldApplyType = (Integer) collectionProps.get("OLD_APPLY_TYPE");

            // With no old apply type given, it equals the current one, so the generator sees no
            // change of apply type.
            if (oldApplyType == null) {
                oldApplyType = applyType;
            }
            Boolean collnRWType = Boolean.FALSE;
            // Both the old and the new read-write flags passed are false.
            generateMetaData(collectionID, customerID, nameSpaces, collnType, platFormID, generateCollnMetedata, genereteTrashMeta, false, collnRWType, oldApplyType, applyType, generateDomainMeta);
             if(generateDomainMeta){
              BSPMetaDataUtil.getInstance().generateMasterMetaData(customerID);
             }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating meta data with collection: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
    }

    /**
     * For each namespace, in list order, records the collection's relative directory against that
     * namespace. It then optionally regenerates the namespace's collection metadata and domain
     * metadata. The first failure stops the loop and is rethrown as SyMException 1002, leaving
     * earlier namespaces already processed.
     */
    private void generateMetaData(Long collnId, Long customerID, List nameSpaces, Integer collectionType, Integer platFormID, Boolean generateCollnMetedata, Boolean generateTrash, Boolean oldRWType, Boolean newRWType, int oldApplyType, int newApplyType, Boolean generateDomainmeta)
            throws SyMException {
        try {
            int nsSize = nameSpaces.size();
            for (int s = 0; s < nsSize; s++) {
                String ns = (String) nameSpaces.get(s);
                // The path depends only on customer and collection, so it is the same in every
                // iteration.
                String collnPath = BSPMetaDataUtil.getInstance().getCollnDirRelPath(customerID, collnId);
                BMPConfigHandler.getInstance().addorUpdateCollectionMetaData(collnId, collnPath, ns);
                if (generateCollnMetedata) {
                    BSPMetaDataUtil.getInstance().generateCollectionMetaData(customerID, ns, collectionType, platFormID, oldRWType, newRWType, oldApplyType, newApplyType);
                }
                if (generateDomainmeta) {
                    DCMetaDataUtil.getInstance().generateMetaData(customerID, ns, false);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating meta data for namespaces: " + nameSpaces + " customerID: " + customerID, ex);
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
    }

    /**
     * Builds the {"allTargets":[{"singleTargetComponent":[...]}]} tree from returnJSON's scopeMap,
     * scopeType and target_data. The main row lists each scope entry, and each target_data entry
     * is sorted into a bucket. Buckets are chosen by exclude flag, then by type 1, then by cgType
     * 2, and otherwise fall to the default bucket. The three include buckets use target types 3,
     * 15 and 8, and the exclude buckets use the same types with isExclude true.
     */
    public static JSONObject convertTargetData(Long collectionId, JSONObject returnJSON)
            throws Exception {
        JSONObject scopeObj = returnJSON.getJSONObject("scopeMap");
        // Each scope key becomes idValue and its value the display text. A domain scope
        // {"corp":"CORP"} gives idValue "corp" and text "CORP".
        Iterator iter = scopeObj.keys();
        JSONObject rowProperties = new JSONObject();
        rowProperties.put("isMainTarget", true);
        rowProperties.put("targetType", returnJSON.get("scopeType"));
        rowProperties.put("isExclude", false);
        JSONArray rowValues = new JSONArray();
        int j = 0;
        while (iter.hasNext()) {
            String id = (String) iter.next();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("targetDisplayText", scopeObj.getString(id));
            jsonObject.put("enteredValue", scopeObj.getString(id));
            jsonObject.put("order", j);
            jsonObject.put("idValue", id);
            jsonObject.put("isTargetValid", "true");
            rowValues.put(jsonObject);
            j++;
        }

        JSONObject singleTargetRoot = new JSONObject();
        singleTargetRoot.put("rowProperties", rowProperties);
        singleTargetRoot.put("rowValues", rowValues);

        JSONObject rowProperties1 = new JSONObject();
        rowProperties1.put("isMainTarget", false);
        rowProperties1.put("targetType", 3);
        rowProperties1.put("isExclude", false);

        JSONObject rowProperties2 = new JSONObject();
        rowProperties2.put("isMainTarget", false);
        rowProperties2.put("targetType", 8);
        rowProperties2.put("isExclude", false);

        JSONObject rowPropertiesExclude = new JSONObject();
        rowPropertiesExclude.put("isMainTarget", false);
        rowPropertiesExclude.put("targetType", 3);
        rowPropertiesExclude.put("isExclude", true);

        JSONObject rowPropertiesExclude1 = new JSONObject();
        rowPropertiesExclude1.put("isMainTarget", false);
        rowPropertiesExclude1.put("targetType", 8);
        rowPropertiesExclude1.put("isExclude", true);

        JSONObject rowProperties3 = new JSONObject();
        rowProperties3.put("isMainTarget", false);
        rowProperties3.put("targetType", 15);
        rowProperties3.put("isExclude", false);

        JSONObject rowPropertiesExclude2 = new JSONObject();
        rowPropertiesExclude2.put("isMainTarget", false);
        rowPropertiesExclude2.put("targetType", 15);
        rowPropertiesExclude2.put("isExclude", true);

        JSONArray rowValues1 = new JSONArray();
        JSONArray rowValues2 = new JSONArray();
        JSONArray rowValuesComp = new JSONArray();
        JSONArray rowValuesExclude = new JSONArray();
        JSONArray rowValuesExclude2 = new JSONArray();
        JSONArray rowValuesExcludeComp = new JSONArray();
        JSONObject targetReqData = returnJSON.getJSONObject("target_data");
        Iterator itr = targetReqData.keySet().iterator();
        JSONArray singleTargetArray = new JSONArray();
        // One order counter runs across all buckets in keySet iteration order, so order values
        // inside one bucket can skip numbers.
        int order = 0;
        while (itr.hasNext()) {
            String key = (String) itr.next();
            JSONObject jsonObject = targetReqData.getJSONObject(key);

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("targetDisplayText", jsonObject.get("name"));
            jsonObject2.put("enteredValue", jsonObject.get("name"));
            jsonObject2.put("order", order);
            jsonObject2.put("idValue", jsonObject.get("resource_id"));
            jsonObject2.put("isTargetValid", "true");

            int type = jsonObject.getInt("type");
            int cgType = 0;
            if (jsonObject.has("cgType")) {
                cgType = jsonObject.getInt("cgType");
            }
            // Entries without an "exclude" key count as included; a missing cgType is treated as 0
            // and so falls to the default bucket.
            if (jsonObject.optBoolean("exclude", false)) {
                if (type == 1) {
                    jsonObject2.put("domain", key);
                    rowValuesExcludeComp.put(jsonObject2);
                } else if (cgType == 2) {
                    jsonObject2.put("cgType", cgType);
                    rowValuesExclude2.put(jsonObject2);
                } else {
                    rowValuesExclude.put(jsonObject2);
                }
            } else if (type == 1) {
                jsonObject2.put("domain", key);
                rowValuesComp.put(jsonObject2);
            } else if (cgType == 2) {
                jsonObject2.put("cgType", cgType);
                rowValues2.put(jsonObject2);
            } else {
                rowValues1.put(jsonObject2);
            }
            order++;
        }

        // Each non-empty include bucket is preceded by its own copy of the main scope row, while
        // exclude rows are added alone. Groups with cgType 1 and 2 give [main, type-3 row, main,
        // type-15 row].
        JSONArray singleCompArray = new JSONArray();
        if (rowValues1.length() > 0) {
            JSONObject singleTargetRoot1 = new JSONObject();
            singleTargetRoot1.put("rowProperties", rowProperties1);
            singleTargetRoot1.put("rowValues", rowValues1);
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRoot));
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRoot1));
        }

        if (rowValues2.length() > 0) {
            JSONObject singleTargetRoot1 = new JSONObject();
            singleTargetRoot1.put("rowProperties", rowProperties3);
            singleTargetRoot1.put("rowValues", rowValues2);
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRoot));
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRoot1));
        }

        if (rowValuesComp.length() > 0) {
            JSONObject singleTargetRoot1 = new JSONObject();
            singleTargetRoot1.put("rowProperties", rowProperties2);
            singleTargetRoot1.put("rowValues", rowValuesComp);
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRoot));
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRoot1));
        }

        if (rowValuesExclude.length() > 0) {
            JSONObject singleTargetRootExclude = new JSONObject();
            singleTargetRootExclude.put("rowProperties", rowPropertiesExclude);
            singleTargetRootExclude.put("rowValues", rowValuesExclude);
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRootExclude));
        }

        if (rowValuesExclude2.length() > 0) {
            JSONObject singleTargetRootExclude = new JSONObject();
            singleTargetRootExclude.put("rowProperties", rowPropertiesExclude2);
            singleTargetRootExclude.put("rowValues", rowValuesExclude2);
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRootExclude));
        }

        if (rowValuesExcludeComp.length() > 0) {
            JSONObject singleTargetRootExclude = new JSONObject();
            singleTargetRootExclude.put("rowProperties", rowPropertiesExclude1);
            singleTargetRootExclude.put("rowValues", rowValuesExcludeComp);
            singleCompArray.put(new JSONObject().put("singleTargetRow", singleTargetRootExclude));
        }

        JSONObject singleTargetComponent = new JSONObject();
        singleTargetComponent.put("singleTargetComponent", singleCompArray);
        singleTargetArray.put(singleTargetComponent);

        JSONObject allTargets = new JSONObject();
        allTargets.put("allTargets", singleTargetArray);
        return allTargets;
    }

    /**
     * Looks up the given resource ids and adds them to returnJSONObject's target_data. Groups
     * (type 101, only when exclude is false) are spread over every domain of the customer, while
     * computers (type 1) bring only their own domain. Other resource types are ignored. It then
     * replaces "scopeMap" with lowercase-to-original domain names, sets "scopeType" to 4, and
     * stores the extended "domains" list; for a null or empty id list, scopeMap is empty.
     */
    public JSONObject getDomainResourceRel(JSONObject returnJSONObject, List resource_id, boolean exclude)
            throws Exception {
        JSONObject jsonObject = returnJSONObject.getJSONObject("target_data");
        JSONArray domainSetArr = returnJSONObject.getJSONArray("domains");
        // Domains already in the object are kept, and new ones are appended after them.
        List domainSet = JSONUtil.convertJSONArrayToList(domainSetArr);
        HashMap scopeMap = new HashMap();
        if ((resource_id != null) && (resource_id.size() > 0)) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("CustomGroup", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_TYPE"));
            selectQuery.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_CATEGORY"));
            selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData", "MULTI_DOMAIN_CG_META_DATA_ID"));
            selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData", "DOMAIN_NETBIOS_ID"));
            selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
            selectQuery.setCriteria(new Criteria(new Column("Resource", "RESOURCE_ID"), resource_id.toArray(), QueryConstants.IN));
            DataObject dataObject = DataAccess.get(selectQuery);
            // The customer's full domain list is fetched before the rows are examined, because
            // each group is spread over all of these domains.
            List domains = TargetBasedConfigHandler.getInstance().getDomainNetBIOSNames(Long.valueOf(returnJSONObject.getLong("customerID")));
            if ((dataObject != null) && (!dataObject.isEmpty())) {
                Iterator itr = dataObject.getRows("Resource");
                while (itr.hasNext()) {
                    Row resourceRow = (Row) itr.next();
                    String domain = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
                    int type = ((Integer) resourceRow.get("RESOURCE_TYPE")).intValue();
                    Long resId = (Long) resourceRow.get("RESOURCE_ID");
                    String resName = (String) resourceRow.get("NAME");
                    // The group entry is stored only once per group id, but every customer domain
                    // is added to scopeMap and domains. If the customer has no domains, the group
                    // gets no entry at all.
                    if ((type == 101) && (!exclude)) {
                        Row customGroup = dataObject.getRow("CustomGroup", new Criteria(new Column("CustomGroup", "RESOURCE_ID"), resId, QueryConstants.EQUAL));
                        if (customGroup != null) {
                            int gType = ((Integer) customGroup.get("GROUP_CATEGORY")).intValue();
                            for (int i = 0; i < domains.size(); i++) {
                                String subdomain = (String) domains.get(i);
                                JSONObject jsonObject2 = new JSONObject();
                                jsonObject2.put("resource_id", resId);
                                jsonObject2.put("type", type);
                                jsonObject2.put("name", resName);
                                jsonObject2.put("cgType", gType);
                                jsonObject2.put("exclude", exclude);
                                if (!jsonObject.has(resId.toString())) {
                                    jsonObject.put(resId.toString(), jsonObject2);
                                }
                                scopeMap.put(subdomain.toLowerCase(), subdomain);
                                domainSet.add(subdomain);
                            }
                        }
                    } else if (type == 1) {
                        // Computers are kept in an array under their id, so repeated calls append
                        // further entries for the same computer.
                        JSONArray json1 = jsonObject.optJSONArray(resId.toString());
                        if (json1 == null) {
                            json1 = new JSONArray();
                            jsonObject.put(resId.toString(), json1);
                        }

                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("resource_id", resId);
                        jsonObject2.put("type", type);
                        jsonObject2.put("name", resName);
                        jsonObject2.put("exclude", exclude);
                        json1.put(jsonObject2);
                        scopeMap.put(domain.toLowerCase(), domain);
                        domainSet.add(domain);
                    }
                }
            }
        }
        returnJSONObject.put("target_data", jsonObject);
        returnJSONObject.put("scopeMap", scopeMap);
        returnJSONObject.put("scopeType", 4);

        // domainSet is a plain list and can contain the same domain several times; callers remove
        // duplicates with a HashSet.
        returnJSONObject.put("domains", domainSet);
        return returnJSONObject;
    }
}
