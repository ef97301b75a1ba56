/*
 * Runs the BrowserSecurity add-on's lifecycle hooks. On enable, disable and status changes it
 * rewrites ManagedResourceBsp rows, logs an audit event, rewrites customer metadata files and
 * updates the add-on cache. Per-resource hooks add or remove one computer's row and refresh its
 * inventory summary, and eligibility comes from ManagedComputer joined to Computer's OS_PLATFORM.
 * A separate path writes a meta JSON file for the component archives under agentdir, using SHA-256
 * checksums kept in ChecksumValues and versions read once from bsp-product.json. When
 * getIntegrationDetails returns non-empty Properties, the enable paths leave resources untouched,
 * and two of them disable the add-on.
 */
package com.me.bmp.server.addons;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.factory.BSPAPIFactoryProvider;
import com.me.bmp.server.inv.datachangelistener.InventoryDataChangeListener;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPEventLogHandler;
import com.me.bmp.util.JSONUtil;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSPApplicationAddOnHandler implements AddOnsApplicationHandler, FreeAddOnsComputerListener{	
	public static int bspStalled = 64000;	
	private static Logger logger = Logger.getLogger("BMPConfigurationLogger");
	private static final String BSPMETAFILENAME = "bsp-meta.json";
	private static BSPApplicationAddOnHandler bspAddonOn=null;
	/**
	 * Directory of the component archives. It ends with a separator, so regenerateBSPMetaJSON can
	 * append an archive file name directly.
	 */
	public static String agentdir = DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator+"agent"+File.separator;
	/**
	 * Read once during static initialisation and keyed by OS platform as a string, "1" or "2".
	 * Later edits to bsp-product.json are not seen here, although getComponentVersion rereads the
	 * file. It must stay declared after logger, because getBSPComponentVersion logs while this
	 * initialiser runs.
	 */
	private static JSONObject component_version=getBSPComponentVersion();
	/**
	 * Lazily built cache owned by getComponentPlatformDetails. Once built, it is never reset.
	 */
	private static JSONObject componentPlatformDetails = null;
    /**
     * Built on the first call and then reused. It is synchronized so that concurrent first callers
     * do not both fill the cache. Platform "2" is added only if bsp_mac_enable equals "true",
     * ignoring case, at the time of that first call. Later changes to the parameter have no effect
     * until the class is reloaded.
     */
    public static synchronized JSONObject getComponentPlatformDetails(){
    	if(componentPlatformDetails == null){
    		componentPlatformDetails = new JSONObject();
    		JSONObject platformEntry = new JSONObject();
    		platformEntry.put("file_name", "bsp_component.7z");
    		// org.json getString throws JSONException when key "1" is absent, for example when
    		// bsp-product.json had no bsp-native entry.
    		platformEntry.put("component_version",component_version.getString("1"));
    		componentPlatformDetails.put("1", platformEntry);
        	String isMacApplicable = BSPUtil.getBSPParameter("bsp_mac_enable");
        	if(isMacApplicable!=null && isMacApplicable.equalsIgnoreCase("true")){
        		platformEntry = new JSONObject();
        		platformEntry.put("file_name", "bspMac_Component.zip");
        		platformEntry.put("component_version",component_version.getString("2"));
        		componentPlatformDetails.put("2", platformEntry);
        	}
    		
    	}
		return componentPlatformDetails;
    }
    
	/**
	 * The trial computer handler is reloaded for every status, including 0, because the reload
	 * runs before the status check and outside the try. Only statuses 1 and 2 notify the BSP util
	 * API. False is returned only when that notification throws.
	 */
	public boolean addOnStatusUpdated(int status, JSONObject jsonObject){
        BSPAddOnFreeComputerHandler.reloadBSPTrialComputerHandler();
		try {
			if(status == 1 || status == 2) {
				BSPAPIFactoryProvider.getBSPUtilAPI().addonStatusUpdated();
			}
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, " *** Exception for Status changed API call *** #Critical *** ",ex);
			return false;
		}
	}
	
	/**
	 * For status 1, resource_ids is replaced by every RESOURCE_ID in SecurityManagedResource. For
	 * status 2, the caller's resource_ids are kept. Any other status does nothing and returns
	 * true. addOrModifyAddonsForBulkResources catches its own exceptions, so false here comes only
	 * from getManagedResourceIds or the put.
	 */
	public boolean addOnEnablePostHandling(int status, JSONObject jsonObject) {
		try {
			if (status == 1 || status == 2) {
				if((status != 2)){
					jsonObject.put("resource_ids",getManagedResourceIds());
				}
				addOrModifyAddonsForBulkResources(jsonObject);
			}
			return true;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurred while enabling addon", ex);
			return false;
		}
	}
	
	/**
	 * Picks the target path and then delegates to the overload. The default is the client data dir
	 * plus bsp-meta.json. On non-SAS setups whose BrowserSecurity AddOns row has status 1 or 2,
	 * the row's META_FILE_PATH, resolved under the client data parent dir, is used instead. The
	 * fully qualified DCMetaDataUtil here is the framework class, not the imported one that builds
	 * agentdir.
	 */
	public static  void regenerateBSPMetaJSON() throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AddOns"));
		sq.addSelectColumn(new Column("AddOns","ADD_ON_ID"));
		sq.addSelectColumn(new Column("AddOns","META_FILE_PATH"));
		sq.addSelectColumn(new Column("AddOns","ADDON_STATUS"));
		sq.setCriteria(new Criteria(new Column("AddOns", "ADD_ON_NAME"), "BrowserSecurity", QueryConstants.EQUAL));
		
		DataObject dataObject = DataAccess.get(sq);
		String filepath = com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + BSPMETAFILENAME;
		if(!CustomerInfoUtil.isSAS() && dataObject!=null && !dataObject.isEmpty()){
			Row rw = dataObject.getRow("AddOns");
			if(rw != null){
				// The cast unboxes, so a null ADDON_STATUS would throw NullPointerException out of
				// this method.
				int status = (Integer) rw.get("ADDON_STATUS");
				if(status==1 || status==2){
					filepath = com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataParentDir()+ File.separator + (String)rw.get("META_FILE_PATH");
				}
				
			}
			
		}
		regenerateBSPMetaJSON(filepath);
	}
	
	/**
	 * Builds one flat JSON object for all platforms and writes it over the file at filepath.
	 * Platform "2" keys carry a "mac_" prefix. Example: with both platforms and both checksum rows
	 * present, the keys are checksum_value, component_version, mac_component_zip,
	 * mac_checksum_value and mac_component_version. A platform with no checksum row contributes no
	 * checksum or version keys, but mac_component_zip is still written for platform "2".
	 */
	public static void regenerateBSPMetaJSON(String filepath) throws Exception {
		JSONObject platformDetails = getComponentPlatformDetails();
		JSONObject platformEntry = null;
		Iterator platforms = platformDetails.keys();
		JSONObject metaJSON = new JSONObject();
		while(platforms.hasNext()){
			String platform = (String) platforms.next();
			platformEntry =platformDetails.getJSONObject(platform);
			String componentPath =  agentdir+platformEntry.getString("file_name");
		    // The checksum is refreshed only when the archive exists on disk. Otherwise, a row
		    // stored earlier for the same path can still supply the value.
		    if(new File(componentPath).exists()){
		    	checkAndSetCheckSumValueTable(componentPath);	 
		    }
			// Looks the row up by the path with backslashes turned into forward slashes, as
			// getCheckSumDO does.
			DataObject dO = getCheckSumDO(componentPath);
			String prefix = "";
			// Integer.valueOf accepts the keys here because getComponentPlatformDetails only
			// creates "1" and "2".
			if(Integer.valueOf(platform)==2){
				prefix = "mac_";
				metaJSON.put("mac_component_zip", "bspMac_Component.zip");
			}
			if (!dO.isEmpty()){
				Row checksumRow = dO.getRow("ChecksumValues");
				String checksum = null;
				// If CHECKSUM_VAL is null, org.json put with a null value removes the key, so
				// checksum_value is left out instead of written as null.
				if (checksumRow!=null){
					checksum = (String) checksumRow.get("CHECKSUM_VAL");
				}
				metaJSON.put(prefix+"checksum_value", checksum);
				metaJSON.put(prefix+"component_version", platformEntry.getString("component_version"));
			}
		}
		// getBytes with no argument encodes with the platform default charset.
		ApiFactoryProvider.getFileAccessAPI().writeFile(filepath,metaJSON.toString().getBytes());
		// platformEntry is the entry from the last loop pass, and it is never null because key "1" is
		// always present. The parameter and the addon status time are updated only when the stored
		// version differs from that entry's version.
		if(BSPUtil.getBSPParameter("bspcomponentversion") == null || !BSPUtil.getBSPParameter("bspcomponentversion").equalsIgnoreCase(platformEntry.getString("component_version"))){
			BSPUtil.addOrUpdateBSPParameter("bspcomponentversion",  platformEntry.getString("component_version"));
			SMPAddonUtil.getInstance().updateAddonStatusTime("BrowserSecurity");
		}
	}
	
	/**
	 * Sets INSTALLATION_STATUS to 24 on every ManagedResourceBsp row, because the update has no
	 * criteria, and then records the disable event. The status argument is not read. Both catch
	 * branches log and return false.
	 */
	public boolean addOnDisablePostHandling(int status, JSONObject jsonObject) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
			updateQuery.setUpdateColumn("INSTALLATION_STATUS", 24);
			DataAccess.update(updateQuery);
			addDisableEvent(jsonObject);
			return true;
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while disabling addon", e);
			return false;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while enabling addon", e);
			return false;
		}
	}
	
	/**
	 * customer_id falls back to the current customer when the input lacks it. get("add_on_name")
	 * throws JSONException if the key is missing, and that propagates to the caller.
	 */
	public void addDisableEvent(JSONObject jsonObject) throws JSONException{
		JSONObject eventLogJSON = new JSONObject();
        eventLogJSON.put("event_id",50352); // No I18N
        eventLogJSON.put("customer_id",jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().getCustomerId()));
		eventLogJSON.put("user_name", DMUserHandler.getDCUser(DMUserHandler.getLoginId()));// No I18N
		eventLogJSON.put("remarks", "dc.admin.addon.bsp.auditlog.msg_for_bsp_disable"); // No I18N
		eventLogJSON.put("remarks_args", jsonObject.get("add_on_name")+" disabled"); // No I18N
		eventLogJSON.put("update_time", System.currentTimeMillis()); // No I18N
		BMPEventLogHandler.getInstance().BMPEventLogEntry(eventLogJSON);
	}
	/**
	 * Status 1 on SAS first starts the compliance task if no enable_compliance_bsp parameter
	 * exists. If the add-on is not applicable and this is not SAS, nothing else runs and true is
	 * returned. Otherwise, existing integration details put an error on jsonObject and disable the
	 * add-on, still returning true. Without them, resources are configured and schedulers enabled,
	 * and false is returned if either step fails or anything throws. Status 0 disables, and
	 * returns false only when the scheduler toggle fails. Other statuses return true untouched.
	 */
	public boolean addOnPreHandling(int status, JSONObject jsonObject) {	
		boolean state=true;
		
		if(status == 1){
			if(CustomerInfoUtil.isSAS())
			{
				Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
				String complianceStatus= BSPUtil.getBSPParamsToCustRelFromDB("enable_compliance_bsp",customerId);
		        if(complianceStatus==null)
		        {
		    		logger.log(Level.INFO,"Compliance entry not present in profile tables");
		    		// Runs asynchronously, so enabling continues without waiting for the
		    		// compliance task.
		    		initiateComplianceAsyncTask();
		        }
		        else
		        {
		        	logger.log(Level.INFO,"Compliance entry(ies) present in profile tables");
		        }
			}
			if(!SecurityAddOnFlags.getInstance().isAddonApplicable("BrowserSecurity") && !CustomerInfoUtil.isSAS()){
				state=true;
				
			}else{
				
				Properties props=null;
				try {
					props = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
					if(props != null && !props.isEmpty()){
						// The error is reported through jsonObject. state stays true, so the
						// caller does not treat the integrated case as a failed pre-handling step.
						jsonObject.put("error", "already integrated by proxy model.contact support");
						SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
						SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
						DataObject addonsDO = securityAddonHandlerUtil.getAddonsDObyAddonName("BrowserSecurity");
						if(!securityAddonHandlerUtil.isAddonDisabled("BrowserSecurity")){
							securityAddonHandler.disableAddon(addonsDO);
						}
						state=true;
					}else{
						// Resources are configured here, during pre-handling, so rows already
						// exist when addOnPostHandling writes metadata.
						if(addOnEnablePostHandling(status, jsonObject)){
							if(!(enableOrDisableBSPRelatedSchedulers(true))){
								state=false;
							}
						}else{
							state=false;
						}
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE,"There is a error in getting the proxy server details");
					state=false;
				}
				
			}
		}
		if (status == 0) {
			// If addOnDisablePostHandling returns false, the scheduler toggle is skipped and state
			// stays true.
			if(addOnDisablePostHandling(status, jsonObject)){
				if(!(enableOrDisableBSPRelatedSchedulers(false))){
					state=false;
				}
			}
		}
	
		return state;
	}
	
	/**
	 * Runs only when the add-on is applicable or the setup is SAS, and returns true early when
	 * integration details exist. Otherwise, status 2 reapplies the bulk resource update. Next come
	 * the add-on meta, the DS metadata files, customer-meta-data.json and the BSP_ADDON_ENABLED
	 * parameter, which is "true" for status 1 or 2 and "false" otherwise. The return value is only
	 * the DS metadata result. Exceptions after it are logged and do not change it.
	 */
	public boolean addOnPostHandling(int status, JSONObject jsonObject) {
		boolean dsMetaUpdateStatus = true;
		Boolean val = Boolean.FALSE;
		if(SecurityAddOnFlags.getInstance().isAddonApplicable("BrowserSecurity") || CustomerInfoUtil.isSAS()){
			Properties props=null;
			props = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
			if(props != null && !props.isEmpty()){
				return true;
			}else{
				if (status == 2) {
					val = Boolean.TRUE;
					try {
						// Status 2 keeps any ids supplied by the caller. Status 1 needs no refill,
						// because addOnPreHandling already filled them through
						// addOnEnablePostHandling.
						if(!jsonObject.has("resource_ids")){
							jsonObject.put("resource_ids",getManagedResourceIds());
						}
						addOrModifyAddonsForBulkResources(jsonObject);
					} catch (Exception e) {
						logger.log(Level.SEVERE,"error while regenerating the addon files in the server",e);
					}
				} else if (status == 1) {
					val = Boolean.TRUE;
				}
				Long customerId=null;
				if(jsonObject.has("customer_id")){
					customerId = jsonObject.getLong("customer_id");
				}else{
					customerId = CustomerInfoUtil.getInstance().getCustomerId();
				}
				// This can be null only if getCustomerId returns null, since getLong yields a
				// value or throws.
				if(customerId != null){
					try {
						AddOnHandler.getInstance().generateAddonsMeta(customerId);
						dsMetaUpdateStatus = SMPAddonUtil.getInstance().updatedDSMetaDataFiles(customerId);
						String metaDataJsonFile= com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "customer-meta-data.json";
						Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
						DataObject metaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", custCri);
						//adding Metadata Params details in metadata file.
						custCri = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
						DataObject metaDataParamsDO = SyMUtil.getPersistence().get("CustomerMetaDataParams", custCri);
						// Merging puts the CustomerMetaData and CustomerMetaDataParams rows into
						// one DataObject, so the single JSON file holds both.
						metaDataDO.merge(metaDataParamsDO);
						ApiFactoryProvider.getFileAccessAPI().writeFile(metaDataJsonFile,
								Do2JsonConverter.getJsonString(metaDataDO, false).getBytes());
						// val + "" stores the text "true" or "false".
						CustomerParamsHandler.getInstance().addOrUpdateParameter("BSP_ADDON_ENABLED", val + "", customerId);
						CustomerInfoUtil.setIsBSPAddonEnabledProperty(val+"");
					} catch (DataAccessException e) {
						logger.log(Level.SEVERE,"error while notifying the bsp addon to be installed in agent",e);
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception while generating addon-status.json", e);
					}
				}

				// The cache is updated only on this non-integrated path. The early return above
				// skips it for both adding and removing.
				if(status == 1 || status == 2){
					AddOnsCacheUtil.addOrUpdateAddOnsParamsCache("BrowserSecurity");
				}
				if(status == 0){
					AddOnsCacheUtil.removeAddOnInCache("BrowserSecurity");
				}
			}
		}
		
		return dsMetaUpdateStatus;
	}

	public void addOnPreHandlingRevert(int status, JSONObject jsonObject) {
		// Do Nothing
	}

	public void addOnPostHandlingRevert(int staus, JSONObject jsonObject) {
		// Do Nothing
	}

	/**
	 * Syncs ManagedResourceBsp with the given resource_ids. Rows outside the list either move from
	 * 22 to 24 or are deleted. Listed ids that pass the eligibility filter are inserted or
	 * updated, with the version taken from their OS platform. The inventory summary of every row
	 * in the table is then refreshed. All exceptions are logged at INFO and swallowed, so callers
	 * cannot detect failure.
	 */
	public void addOrModifyAddonsForBulkResources(JSONObject jsonObject) {
		try {
			// When the add-on is not applicable on a non-SAS setup, resource_ids are ignored and
			// only the scheduler toggle runs.
			if(!SecurityAddOnFlags.getInstance().isAddonApplicable("BrowserSecurity") && !CustomerInfoUtil.isSAS()){
				enableOrDisableBSPRelatedSchedulers(false);
			}else{
				Properties props=null;
				props = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
				if(props != null && !props.isEmpty()){
					SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
					SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
					DataObject addonsDO = securityAddonHandlerUtil.getAddonsDObyAddonName("BrowserSecurity");
					if(!securityAddonHandlerUtil.isAddonDisabled("BrowserSecurity")){
						securityAddonHandler.disableAddon(addonsDO);
					}
					enableOrDisableBSPRelatedSchedulers(false);
				}else{
					JSONArray jsonArray = jsonObject.optJSONArray("resource_ids");
					// A null or empty list changes no rows at all, unlike computersModified, which
					// acts on every id outside its array.
					if( jsonArray!= null && jsonArray.length() > 0){
						// Rows outside the list at status 22 are moved to 24 first. The delete
						// below removes every outside row not at 24, so running it first would
						// erase the rows at 22 instead of keeping them at 24.
						UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
						updateQuery.setUpdateColumn("INSTALLATION_STATUS", 24);
						updateQuery.setCriteria(
								new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),(JSONUtil.getInstance().convertJSONArrayTOList(jsonArray)).toArray(), QueryConstants.NOT_IN)
									.and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"),Integer.valueOf(22), QueryConstants.EQUAL)));
						DataAccess.update(updateQuery);
						Criteria resourceCri = new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),(JSONUtil.getInstance().convertJSONArrayTOList(jsonArray)).toArray(), QueryConstants.NOT_IN).and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"),Integer.valueOf(24), QueryConstants.NOT_EQUAL));
						DataAccess.delete("ManagedResourceBsp", resourceCri);
						// Existing rows for all listed ids are loaded once, and rows are then
						// matched in memory inside the loop.
						DataObject dO = DataAccess.get("ManagedResourceBsp",new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),(JSONUtil.getInstance().convertJSONArrayTOList(jsonArray)).toArray(), QueryConstants.IN));
						// getEligibleResourceArray keeps only managed computers with OS_PLATFORM
						// 1. isResourceIsEligible, called per id below, also accepts platform 2,
						// so with this filter it runs one more query per id.
						jsonArray = getEligibleResourceArray(jsonArray);
						for(int i=0;i<jsonArray.length();i++){
							// Filters the in-memory DataObject, not the database. The result is
							// null when the id had no stored row.
							Row rw = dO.getRow("ManagedResourceBsp",new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),jsonArray.get(i), QueryConstants.EQUAL));
							if(isResourceIsEligible(jsonArray.getLong(i))){
								int osPlatform= (Integer) DBUtil.getValueFromDB("Computer","RESOURCE_ID",jsonArray.getLong(i),"OS_PLATFORM");
								if(rw==null){
									// no entry yet for this resource
									rw = new Row("ManagedResourceBsp");
									rw.set("MANAGED_RESOURCE_ID", jsonArray.getLong(i));
									rw.set("INSTALLATION_STATUS", 21);
									dO.addRow(rw);
								}

								// Entry will be exist if that resource is already installed with addon. while enable trial need to update the installation status
								int status = (Integer) rw.get("INSTALLATION_STATUS");
								if(status == 24){
									rw.set("INSTALLATION_STATUS", 22);
								} else if(status != 22){
									rw.set("INSTALLATION_STATUS", 21);
								}
								rw.set("MANAGED_STATUS", 61);
								// getString throws JSONException when bsp-product.json had no
								// entry for this platform. That exception is caught below before
								// DataAccess.update(dO) runs, so the in-memory changes are lost,
								// while the earlier update and delete are already applied.
								rw.set("COMPONENT_VERSION",component_version.getString(String.valueOf(osPlatform)));
								dO.updateRow(rw);
							}
						}
						// Persists the new and changed rows in one call.
						DataAccess.update(dO);
						// Reloads the whole table, so the summary refresh covers every resource
						// with a row, not only the listed ones.
						DataObject dataObject = DataAccess.get("ManagedResourceBsp", (Criteria)null);
                        if(dataObject != null && !dataObject.isEmpty()){
                            Iterator itr = dataObject.getRows("ManagedResourceBsp");
                            List<Long> resList = DBUtil.getColumnValuesAsList(itr,"MANAGED_RESOURCE_ID");
                            new InventoryDataChangeListener().
                                    updateSpecificResourceInvSummary(JSONUtil.getInstance().convertListToJSONArray(resList),false);
                        }	
					}
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while modifying bulk resource", e);
		} catch (JSONException e) {
			logger.log(Level.INFO, "Exception occurred while modifying bulk resource", e);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while modifying bulk resource", e);
		}
	}

	/**
	 * Returns true only for INSTALLATION_STATUS 21 or 22. A missing row or a query error leaves
	 * state at 0 and returns false. The DataSet is closed in the try and again in finally, and
	 * errors during cleanup are ignored.
	 */
	public boolean isResourceApplicableForAddon(Long resourceId) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
		sq.addSelectColumn(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"));
		sq.setCriteria(new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),resourceId, QueryConstants.EQUAL));
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		int state = 0;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			if (ds.next()) {
				// A null INSTALLATION_STATUS would throw NullPointerException, which neither catch
				// handles. finally still closes the DataSet and the connection.
				state = (Integer) ds.getValue("INSTALLATION_STATUS");
			}
			ds.close();
		} catch (QueryConstructionException ex) {
			logger.log(Level.INFO, "Exception occurred while getting installation status", ex);
		} catch (SQLException sqlEx) {
			logger.log(Level.INFO, "Exception occurred while getting installation status", sqlEx);

		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (Exception e) {

			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {

			}
		}
		if(state==21 || state==22){
			return true;
		}
		return false;
	}

	/**
	 * The given id is matched against MANAGED_RESOURCE_ID, and the inner join also requires a
	 * Resource row with that id. Only the first returned row's status is checked, and it must be
	 * 21 or 22. Failures return false.
	 */
	public boolean isGroupApplicableForAddon(Long groupId) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		sq.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] { "MANAGED_RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
		sq.addSelectColumn(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"));
		sq.setCriteria(new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),groupId, QueryConstants.EQUAL));
		DataObject dO = null;			
		try {
			dO = DataAccess.get(sq);
			if(dO.isEmpty()){
				return false;
			}
			Row managedRow = dO.getRow("ManagedResourceBsp");
			int status = (Integer) managedRow.get("INSTALLATION_STATUS");
			if(status!=21 && status != 22){
				return false;
			}
			return true;
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while getting installation status", e);
			return false;
		}			
	}

	/**
	 * An existing row keeps 22, and any other status becomes 21. A new row is added only if the
	 * current count plus one stays within the licence and the resource is eligible. Example: with
	 * 10 licensed and 10 counted, 11 exceeds 10, so no row is added. The update and the inventory
	 * refresh still run on the unchanged DataObject.
	 */
	public void addAddonForResource(Long resourceId) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
			sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
			sq.addSelectColumn(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"));
			sq.setCriteria(new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),resourceId, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(sq);
			Row managedRow = null;
			if (!dataObject.isEmpty()) {
				managedRow = dataObject.getRow("ManagedResourceBsp");
				int status = (Integer) managedRow.get("INSTALLATION_STATUS");
				if (status != 22) {
					managedRow.set("INSTALLATION_STATUS",21);
					dataObject.updateRow(managedRow);
				}
			} else {
				// The count covers only rows at 22 with MANAGED_STATUS 61 in both tables, so rows
				// still at 21 do not use up licence here.
				if ((getAddOnInstalledComputersCount() + 1) <= getLicensedResourceCountForAddon() && isResourceIsEligible(resourceId)) {
					managedRow = new Row("ManagedResourceBsp");
					managedRow.set("INSTALLATION_STATUS", 21);
					managedRow.set("MANAGED_RESOURCE_ID", resourceId);
					managedRow.set("COMPONENT_VERSION", "--");
					dataObject.addRow(managedRow);
				}
			}
			DataAccess.update(dataObject);	
		   JSONArray resourceArr = new JSONArray();
           resourceArr.put(resourceId);
           new InventoryDataChangeListener().
                  updateSpecificResourceInvSummary(resourceArr,false);
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while getting resource based addon", e);
		}
	}

	/**
	 * The delete runs before the update. A row at 22 survives the delete and is then set to 24,
	 * while rows at any other status are removed. Updating first would turn 22 into 24, and the
	 * delete would then remove it.
	 */
	public void removeAddonForResource(Long resourceId) {
		try {
           	Criteria resourceCri = new Criteria(Column.getColumn("ManagedResourceBsp", 
                                  "INSTALLATION_STATUS"),Integer.valueOf(22),
                                  QueryConstants.NOT_EQUAL).and(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),resourceId, QueryConstants.EQUAL));
			DataAccess.delete("ManagedResourceBsp", resourceCri);
			UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
			updateQuery.setUpdateColumn("INSTALLATION_STATUS", 24);
			updateQuery.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),resourceId, QueryConstants.EQUAL));
			DataAccess.update(updateQuery);
			JSONArray resourceArr = new JSONArray();
            resourceArr.put(resourceId);
            new InventoryDataChangeListener().
                   updateSpecificResourceInvSummary(resourceArr,false);
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while removing addon for resource", e);
		}
	}

	/**
	 * Method which gives the addon installed computers count.
	 * @return int - managed computer count.
	 */
	public int getAddOnInstalledComputersCount() {
		// Counts rows where both ManagedResourceBsp and ManagedComputer have MANAGED_STATUS 61 and
		// INSTALLATION_STATUS 22. A query failure is logged and returns 0.
		SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		countQuery.addJoin(new Join("ManagedResourceBsp", "ManagedComputer",new String[] { "MANAGED_RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		Column countColumn = new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID").count();
		countColumn.setColumnAlias("count");
		countQuery.addSelectColumn(countColumn);
		Criteria cri = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_STATUS"),Integer.valueOf(61), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"),Integer.valueOf(22), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"),Integer.valueOf(22), QueryConstants.EQUAL));
		countQuery.setCriteria(cri);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		int managedCount = 0;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(countQuery, conn);
			if (ds.next()) {
				managedCount = (Integer) ds.getValue("count");
			}
		} catch (QueryConstructionException | SQLException ex) {
			logger.log(Level.INFO, "Exception occurred while getting addon installation count", ex);
		} finally {
			// Closes both the DataSet and the connection on success and on failure.
			new BSPUtil().closeDataSetAndConnection(ds, conn);		
		}
		return managedCount;
	}

	public int getLicensedResourceCountForAddon() {
		return new SecurityAddonHandler().getLicensedResourceCountForAddon();
	}

	public void addOnResourceLimitExceedHandling() {
		return;
	}


	/**
	 * Returns true when the resource is a managed computer whose Computer OS_PLATFORM is 1 or 2.
	 * An empty result or a query failure gives false.
	 */
	public boolean isResourceIsEligible(Long resourceId) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		sq.addJoin(new Join("ManagedComputer","Computer", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		Column managedComputer = Column.getColumn("ManagedComputer","RESOURCE_ID");
		sq.addSelectColumn(managedComputer);
		sq.setCriteria(new Criteria(managedComputer,resourceId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Computer","OS_PLATFORM"),new int[]{1,2},QueryConstants.IN)));
		try {
			DataObject dO = DataAccess.get(sq);
			if(dO == null || dO.isEmpty()){
				return false;
			}
			Row mangedRow = dO.getRow("ManagedComputer");
			if(mangedRow == null){
				return false;
			}
			return true;
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while fetching managed computer table", e);
		}
		return false;
	}
	/**
	 * Returns every RESOURCE_ID in SecurityManagedResource without filtering, or an empty array
	 * when the table is empty. DataAccessException propagates to the caller.
	 */
	public JSONArray getManagedResourceIds() throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
		sq.addSelectColumn(new Column("SecurityManagedResource","SECURITY_MNGD_RESOURCE_ID"));
		sq.addSelectColumn(new Column("SecurityManagedResource","RESOURCE_ID"));
		DataObject dO = DataAccess.get(sq);
		JSONArray jsonArray = new JSONArray();
		if(dO!=null && !dO.isEmpty()){
			Iterator iterator = dO.getRows("SecurityManagedResource");
			while(iterator.hasNext()){
				jsonArray.put(((Row)iterator.next()).get("RESOURCE_ID"));
			}
		}
		return jsonArray;
	}
	/**
	 * Applies the same update-then-delete order as the bulk method to ids outside resourceIds.
	 * Rows at 22 become 24, and rows at any status other than 24 are deleted. Failures are logged
	 * only.
	 */
	@Override
	public void computersModified(Long[] resourceIds) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
			updateQuery.setUpdateColumn("INSTALLATION_STATUS", 24);
			updateQuery.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),resourceIds, QueryConstants.NOT_IN).and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"),Integer.valueOf(22), QueryConstants.EQUAL)));
			DataAccess.update(updateQuery);	
			Criteria resourceCri = new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),resourceIds, QueryConstants.NOT_IN).and(new Criteria(Column.getColumn("ManagedResourceBsp","INSTALLATION_STATUS"),Integer.valueOf(24), QueryConstants.NOT_EQUAL));
			DataAccess.delete("ManagedResourceBsp", resourceCri);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE," *** Exception while updating the free computers ",e);
		}
	}
	
	/**
	 * Callers in this class treat false as a failed enable or disable. The body as shown returns
	 * true for both values of enable.
	 */
	public boolean enableOrDisableBSPRelatedSchedulers(boolean enable){
		try {
			int adminstatus = 4;
			if(enable){
				adminstatus = 3;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}


	/**
	 * Backslashes become forward slashes so that Windows-style paths match the form used in the
	 * lookup. All columns are selected. The DataObject may hold no rows, and callers read only the
	 * first row.
	 */
	public static DataObject getCheckSumDO(String downloadURL) throws DataAccessException {
		downloadURL = downloadURL.replace('\\', '/'); // normalise directory paths
		Criteria criteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), downloadURL, QueryConstants.EQUAL, false);
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChecksumValues"));
		query.setCriteria(criteria);
		query.addSelectColumn(new Column("ChecksumValues", "*"));
		return DataAccess.get(query);
	}
	
	/**
	 * Reads server.home/conf/BrowserManager/bsp-product.json as one string and parses it as an
	 * array. An element tagged bsp-native, ignoring case, sets key "1", and bsp-mac sets key "2",
	 * with later duplicates overwriting earlier ones. A missing file gives an empty object. A
	 * parse error, or an element without application_tag, is logged, and the entries gathered so
	 * far are returned.
	 */
	public static JSONObject getBSPComponentVersion() {
		BufferedReader reader = null;
		JSONObject jsonObject = new JSONObject();
		try {
			logger.log(Level.INFO, "getBSPComponentVersion() : ");
			String fname=System.getProperty("server.home")+File.separator+"conf"+File.separator+"BrowserManager"+File.separator+"bsp-product.json";
		    File file =  new File(fname);
			if (file.exists()) {
				reader = new BufferedReader(new FileReader(file));
	            String line = "";
	            String value = "";
	            // readLine drops the line breaks, which JSON parsing does not need.
	            while((line = reader.readLine()) != null){
	                value+=line;
	            }
	            JSONArray jsonArray = new JSONArray(value);
	            for (int i = 0; i < jsonArray.length(); i++) {
	                JSONObject json = jsonArray.getJSONObject(i);
	                if(json.getString("application_tag").equalsIgnoreCase("bsp-native")){
	                	jsonObject.put("1", json.getString("application_version"));
	                }
	                else if(json.getString("application_tag").equalsIgnoreCase("bsp-mac")){
	                	jsonObject.put("2", json.getString("application_version"));
	                }
	                
	            }
	          }
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while getting component version bsp :", ex);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Caught exception while getting component version bsp :", ex);
			}
		}
		return jsonObject;
	}
	
	@Override
	public boolean isSecurityAddonUINotApplicable() {
		boolean isBSPPage=false;;
		Properties props=null;
		props = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
		if(props != null && !props.isEmpty()){
			isBSPPage=true;
		}else{
			if(CustomerInfoUtil.getInstance().isMSP()){
				isBSPPage=true;
			}
		}
		
		return isBSPPage;
	}
	
	@Override
	public String getAddonApplicationName() {
		return "BSP";
	}

	@Override
	public String[] getListOfApplicationRolesToBeHandled() {
		return new String[] {"BSPCompliance_Read","BSPCompliance_Write","BSPCompliance_Admin","BSPSettings_Read","BSPSettings_Write","BSPSettings_Admin",
				"BSPInventory_Read","BSPInventory_Write","BSPInventory_Admin","BSPConfigurations_Read","BSPConfigurations_Write",
				"BSPConfigurations_Admin","BSPSOM_Read","BSPSOM_Write","BSPSOM_Admin","BSPReports_Read","BSPReports_Write","BSPReports_Admin",
				"BSPAddOnMgmt_Read","BSPAddOnMgmt_Write","BSPAddOnMgmt_Admin",
				"BSPComponent_Role"};
	}

	@Override
	public void rolesUpdated() {
		BSPAPIFactoryProvider.getBSPUtilAPI().handleRoles();
	}
	@Override
	public void generateAddonMetaFile(){
	}

	@Override
	public Set<Long> getViewIdListToBeHandled() {
		return null;
	}
	
	/**
	 * Keeps only ids that are managed computers with OS_PLATFORM 1. This is narrower than
	 * isResourceIsEligible, which also allows 2. The result follows query order, not input order,
	 * and is empty on no match or on failure.
	 */
	public JSONArray getEligibleResourceArray(JSONArray jsonArray) {
		JSONArray response = new JSONArray();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		sq.addJoin(new Join("ManagedComputer","Computer", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		Column managedComputer = Column.getColumn("ManagedComputer","RESOURCE_ID");
		sq.addSelectColumn(managedComputer);
		sq.setCriteria(new Criteria(managedComputer,jsonArray.toList().toArray(),QueryConstants.IN).and(new Criteria(Column.getColumn("Computer","OS_PLATFORM"),Integer.valueOf(1),QueryConstants.EQUAL)));
		try {
			DataObject dO = DataAccess.get(sq);
			if(dO != null && !dO.isEmpty()){
				Iterator iterator = dO.getRows("ManagedComputer");
				List resourceList = DBUtil.getColumnValuesAsList(iterator,"RESOURCE_ID");
				response = JSONUtil.getInstance().convertListToJSONArray(resourceList);
			}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while fetching managed computer table", e);
		}
		return response;
	}
	/**
	 * Updates the checksum row found for this path by its CHECKSUM_ID, or inserts a new one when
	 * none is found. The raw path is passed as both arguments, while the lookup uses the
	 * slash-normalised path. Failures are logged at SEVERE without the exception, and nothing is
	 * thrown.
	 */
	public static void checkAndSetCheckSumValueTable(String downloadURL) {
		try {
			DataObject checkSumDo = getCheckSumDO(downloadURL);
			if (!checkSumDo.isEmpty()) {
				Row checkSumRow = checkSumDo.getRow("ChecksumValues");
				if (checkSumRow != null) {
					Long checkSuMID = (Long) checkSumRow.get("CHECKSUM_ID");
					logger.log(Level.INFO, "{0} Updating Check Sum Value with CheckSuMID {1}",
							new Object[] { downloadURL, checkSuMID });
					checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checkSuMID, downloadURL,
							downloadURL);
				}
				
			} else {
				logger.log(Level.INFO, "{0} Adding Check Sum Value with CheckSuMID ", new Object[] { downloadURL });
				checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, downloadURL);
			}

			if (checkSumDo == null || checkSumDo.isEmpty()) {
				logger.log(Level.SEVERE, "{0} Check sum value updation failed. ", new Object[] { downloadURL });
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "{0} Exception in check sum value updation.", new Object[] { downloadURL });
		}
	}
	/**
	 * The dependent add-on hooks do nothing. The pre and post hooks return false, and
	 * getDependentModules returns null.
	 */
	@Override
public boolean dependentAddOnPreHandling(int agentStatus,
		JSONObject json) {
	return false;
}
	public boolean dependentAddOnPostHandling(int agentStatus,
		JSONObject json) {
	return false;
}
	public void dependentAddOnPreHandlingRevert(int agentStatus,
		JSONObject json) {
	
}
	public void dependentAddOnPostHandlingRevert(int agentStatus,
		JSONObject json) {
}
	public List<String> getDependentModules() {
		return null;
	}
	
	/**
	 * Schedules the compliance task by class name, with the system user id and the current
	 * customer id in Properties. The values are Long objects, so a reader must use get, because
	 * getProperty returns null for non-String values. Failures are logged only.
	 */
	private void initiateComplianceAsyncTask()
    {

    try {
      String taskClassName = "com.me.bmp.server.addons.BSPEnableAsyncTask";
      Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
      Long userId = DMUserHandler.getDCSystemUserId();

      Properties props = new Properties();
      props.put("userId", userId);
      props.put("customerId", customerId);
      logger.log(Level.INFO, "Going to execute  ComplianceAsyncTask");
      ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, null, props);
      
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception occurred while fetching CustomerID or UserID ", ex);
    }
   }

	/**
	 * Rereads bsp-product.json on each call, unlike the component_version field, which was read
	 * once at class load.
	 */
	public JSONObject getComponentVersion() {
		return getBSPComponentVersion();
	}
}
