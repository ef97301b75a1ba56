/*
 * Builds one snapshot of installation, login, domain, database, PPM, server, product, heap dump
 * and debug upload facts as a Properties object, with most groups stored as a JSON string under
 * one key. getTrackerProperties is the entry point: it has updateCommonProperties rebuild the
 * shared commonTrackerProperties field from scratch, then returns that field. The helpers below
 * each run one query or read one file and give the builder a single value, falling back to a
 * default such as 0, "-" or null when nothing is found or an error is caught. Steps run in a fixed
 * order, and an exception in the builder stops the later steps while the keys already set are
 * still returned.
 */
package com.me.bmp.server.metracker.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.dbtuning.DBPostgresOptimizationUtil;
import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.task.UploadDebugFileTask;
import com.me.devicemanagement.onpremise.server.util.DBUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves MEDMTracker by rebuilding the common properties on every request; the instance keeps only
 * the latest result, in commonTrackerProperties.
 */
public class MEBMPCommonTrackerImpl implements MEDMTracker {

	/**
	 * Shared result of the latest build. The builder and setHprofCountProps write into it, and
	 * METrackerUtil.getMETrackParam may hand back the object that then becomes this field.
	 */
	private Properties commonTrackerProperties = new Properties();
	
	/**
	 * Every message in this class goes to the METrackLog logger, with sourceClass as the class
	 * label passed to SyMLogger.
	 */
	private Logger logger = Logger.getLogger("METrackLog");
	
	private String sourceClass = "MEBMPCommonTrackerImpl";
	
	private static final String IS_PLUGIN = "Is_Plugin";
	
	private static final String PRODUCT_CODE = "Pro_Code";
	
	/**
	 * These four constants locate dcarchmigration/dcarchmigrationinfo.props under server.home and
	 * name the two keys that getDCArchMigratedInfo reads from it.
	 */
	private static final String DC_MIGRATION_DIR = "dcarchmigration";
	
	private static final String DC_32BIT_TO_64BIT = "32bitTo64bit";
	
	private static final String DC_64BIT_TO_32BIT = "64bitTo32bit";
	
	private static final String DC_MIGRATION_INFO_FILE = "dcarchmigrationinfo.props";

	
	/**
	 * Each call repeats every query and file read. If the rebuild fails partway, the keys set
	 * before the failure are still returned.
	 */
	public Properties getTrackerProperties() {
		SyMLogger.info(logger, sourceClass, "getProperties", "Common params implementation starts...");
		updateCommonProperties();
		return getCommonTrackerProperties();
	}

	private void updateCommonProperties() {
		try {
			// A non-empty set is replaced and an empty one is reused, so each build starts with no
			// keys left over from an earlier call.
			if(!commonTrackerProperties.isEmpty()) {
				commonTrackerProperties = new Properties();
			}
			// Properties is a Hashtable and rejects null values, so a missing value passed to
			// setProperty throws here and ends the build in the outer catch.
			commonTrackerProperties.setProperty("Language", SyMUtil.getInstallationProperty("lang"));

			JSONObject loginDetails = new JSONObject();
			// With org.json, put with a null value leaves the key out, so missing login values
			// drop from LoginDetails instead of failing.
			loginDetails.put("Login_Count", SyMUtil.getInstallationProperty("lc"));
			loginDetails.put("Last_Login", SyMUtil.getInstallationProperty("ll"));
			loginDetails.put("Last_Active_Login_Time", METrackerUtil.getMETrackParams("Last_Active_Login_Time").getProperty("Last_Active_Login_Time"));

			commonTrackerProperties.setProperty("LoginDetails", loginDetails.toString());

			commonTrackerProperties.setProperty("AD_Details", getADDetails().toString());

			// A version or architecture the DB server does not report stays "-"; the architecture
			// text is trimmed.
			LinkedHashMap DBProbs = (LinkedHashMap) DBUtil.getDBServerProperties();
			String DBVersion = "-";
			String DBArch = "-";

			if(DBProbs.get("db.version")!=null) {
				DBVersion = String.valueOf(DBProbs.get("db.version"));
			}
			if(DBProbs.get("db.arch")!=null) {
				DBArch = String.valueOf(DBProbs.get("db.arch")).trim();
			}

			JSONObject dbDetailsjsonObj = new JSONObject();
			dbDetailsjsonObj.put("DBVersion",DBVersion);
			dbDetailsjsonObj.put("DBArch",DBArch);


			// When the tracked params exist but lack the key, DBSizeInMB is 0. Text that does not
			// parse as an int throws NumberFormatException, which stops the build in the outer
			// catch.
			Properties DBSizeProps = METrackerUtil.getMETrackParams("DBSizeInMB");
			if (DBSizeProps != null) {
				Integer dbSize = 0;
				if(DBSizeProps.containsKey("DBSizeInMB")){
					dbSize = Integer.parseInt(DBSizeProps.getProperty("DBSizeInMB"));
				}
				dbDetailsjsonObj.put("DBSizeInMB", dbSize);
			}

			// Same rule as the size: a missing or null count is reported as 0.
			Properties liveConnectionProps = METrackerUtil.getMETrackParams("NumberOfLiveConnections");
			if (liveConnectionProps != null) {
				int numberOfLiveConnections = 0;
				if (liveConnectionProps.containsKey("NumberOfLiveConnections") && liveConnectionProps.getProperty("NumberOfLiveConnections") != null) {
					numberOfLiveConnections = Integer.parseInt(liveConnectionProps.getProperty("NumberOfLiveConnections"));
				}
				dbDetailsjsonObj.put("NumberOfLiveConnections", numberOfLiveConnections);
			}

			String activeDb = com.me.devicemanagement.framework.server.util.DBUtil.getActiveDBName();
			// Only a postgres database, in any letter case, gets the PgSQL keys; other databases
			// leave them out.
			if(activeDb.equalsIgnoreCase("postgres")) {
				// PostgreSQL max memory (DB tuning)
				HashMap postgresExtMap = new HashMap<>();
				postgresExtMap  = DBPostgresOptimizationUtil.getInstance().getComputedRAMDetails();
				// The map value goes through String.valueOf, so a missing entry becomes "null" and
				// Float.valueOf throws. A positive value such as 2.5 is stored as a number, and 0
				// or less becomes the string "-1.0".
				Float pgSQLMaxMem =  Float.valueOf(String.valueOf(postgresExtMap.get("currtMaxMemoryFile2DeciPt")));
				if( pgSQLMaxMem <= 0 ) {
					dbDetailsjsonObj.put("PgSQLMaxMem", "-1.0");
				}else {
					dbDetailsjsonObj.put("PgSQLMaxMem", pgSQLMaxMem);
				}

				// pgSQL memory last modified time
				Long pgSQLMemLastModifiedTime = DBPostgresOptimizationUtil.getInstance().getLastModifiedTimePgExtConf();
				// Any non-positive modified time is reported as -1.
				if( pgSQLMemLastModifiedTime <= 0 ) {
					pgSQLMemLastModifiedTime =  -1L;
				}
				dbDetailsjsonObj.put("PgSQLMemModTime",pgSQLMemLastModifiedTime);

				//To find the pg extension conf file status
				Boolean pgconfFileMissing = false;
				// Boolean.valueOf yields true only for "true" in any letter case. PgSQLDbTuned is
				// "Y" only when the extension conf file is present and is not the default one.
				pgconfFileMissing = Boolean.valueOf(String.valueOf(postgresExtMap.get("ispgExtFileMissing")));
				Boolean isDefaultPgConf = DBPostgresOptimizationUtil.getInstance().isDefaultPgExtConfFile();
				String pgSQLOptimized = "N";
				if( !isDefaultPgConf && !pgconfFileMissing ) {
					pgSQLOptimized = "Y";
				}
				dbDetailsjsonObj.put("PgSQLDbTuned",pgSQLOptimized);
			}
			
			// "Not yet" is stored when no dbmigration server param exists.
			String dbmDetails = getDBMigrationDetails();
			dbDetailsjsonObj.put("DBMigrationDtls", dbmDetails);

			// With no lock rows, DataBase_Details gets no lock keys and DBLocksBuildwise is stored
			// as "{}".
			Long number_of_locks = (long) com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount("DbLockInfo", "DBLOCKINFO_ID", null);
			JSONObject buildwiseLocksJsonObj = new JSONObject();
			if(number_of_locks > 0) {
				dbDetailsjsonObj.put("TotalDBLock", number_of_locks);

//              Get DB locks in last month
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.MONTH, -1);
				long deletionTime = cal.getTime().getTime();
				Criteria criteria = new Criteria(new Column("DbLockInfo","CREATED_TIME"), deletionTime, QueryConstants.GREATER_EQUAL);
				Long locks_in_lastmonth = (long)com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount("DbLockInfo", "DBLOCKINFO_ID", criteria);
				dbDetailsjsonObj.put("DBLockInLastMonth", locks_in_lastmonth);

//              Get maximum values
				Hashtable MaxValues = com.me.devicemanagement.framework.server.util.DBUtil.getMaxOfValues("DbLockInfo", new String[]{"CREATED_TIME","LOCKED_QUERY_MAX_TIME","NO_OF_QUERIES_LOCKED","THREADS_BLOCKED"},null);
				// Each maximum is read through toString and parsed as a Long, so a missing column
				// in the returned table stops the build here.
				dbDetailsjsonObj.put("DBLockLastDetectedTime", new Long(MaxValues.get("CREATED_TIME").toString()));
				dbDetailsjsonObj.put("MaxDBLockedTimeinms", new Long(MaxValues.get("LOCKED_QUERY_MAX_TIME").toString()));
				dbDetailsjsonObj.put("MaxDBLockedQueryCount", new Long(MaxValues.get("NO_OF_QUERIES_LOCKED").toString()));
				dbDetailsjsonObj.put("MaxThreadsBlockedCount", new Long(MaxValues.get("THREADS_BLOCKED").toString()));

//              Get buildwise locks
				buildwiseLocksJsonObj = getBuildwiseLockDetails();
			}
			// DBLocksBuildwise is set on every pass that reaches this point, even when it is only
			// the empty object.
			commonTrackerProperties.setProperty("DBLocksBuildwise", buildwiseLocksJsonObj.toString());
			commonTrackerProperties.setProperty("DataBase_Details", dbDetailsjsonObj.toString());

			// PPM_Details
			JSONObject ppmDetailsjsonObj = new JSONObject();				
			// The file is looked up under server.home/conf. When it exists the status is always
			// "PPM Upgrade Denied" and the count stays "0" unless the stored value is positive, so
			// "3" gives "3" while "0" or "-2" gives "0". When it is absent both fields are "---".
			String amsPropertyFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator +"amsexpiry.props"; 
			File amsPropertyFile = new File(amsPropertyFileName);
			if(amsPropertyFile.exists()){
				Properties amsProps = StartupUtil.getProperties(amsPropertyFileName);			
				String applyPPMwithAMSExpiry = amsProps.getProperty("AMSExpiredPPMCount");
				ppmDetailsjsonObj.put("AMSExpiryStatusForPPM", "PPM Upgrade Denied");
				ppmDetailsjsonObj.put("AMSExpiredPPMCount", "0");
				if((applyPPMwithAMSExpiry!=null) && (!applyPPMwithAMSExpiry.isEmpty())){
					int amsExpiredPPMCount = Integer.parseInt(applyPPMwithAMSExpiry);
					if(amsExpiredPPMCount>0){
						ppmDetailsjsonObj.put("AMSExpiredPPMCount", applyPPMwithAMSExpiry);
					}
				}			
			}else{
				ppmDetailsjsonObj.put("AMSExpiryStatusForPPM", "---");
				ppmDetailsjsonObj.put("AMSExpiredPPMCount", "---");
			}		
			commonTrackerProperties.setProperty("PPM_Details", ppmDetailsjsonObj.toString());

			JSONObject serverDetailsjsonObj = new JSONObject();
			// ServerRAMMem
			Long sysRAMMemValue = -1L;
			// Missing, empty or non-positive RAM figures are all reported as -1. Non-numeric text
			// throws from Long.valueOf.
			String serverRamMem =  DBPostgresOptimizationUtil.getInstance().getServerRAMDetails();
			if( serverRamMem!=null && !serverRamMem.isEmpty() ){
				sysRAMMemValue = Long.valueOf(serverRamMem);
			}
			if( sysRAMMemValue <=0 ) {
				sysRAMMemValue = -1L;
			}
			serverDetailsjsonObj.put("ServerRAMMem",sysRAMMemValue);
			// JRE architecture of the product
			String dcProductArchitecture = StartupUtil.dcProductArch();
			// JREArch falls back to "-" when StartupUtil reports no architecture.
			if(dcProductArchitecture != null ) {
				serverDetailsjsonObj.put("JREArch",dcProductArchitecture);
			}else {
				serverDetailsjsonObj.put("JREArch","-");
			}
			
			String osArchitecture = com.me.devicemanagement.onpremise.server.util.SyMUtil.getDCOSArchitecture();
			serverDetailsjsonObj.put("OSArch",osArchitecture);

              //64bit Arch Migration
			String dcArchMigratedInfo = getDCArchMigratedInfo();
			serverDetailsjsonObj.put("64bitArchMigration", dcArchMigratedInfo);
			
			//Whether a specific server IP is configured
			if (WebServerUtil.server_ip_props != null && !WebServerUtil.server_ip_props.trim().equals("") && !WebServerUtil.server_ip_props.equals("IP_NOT_REACHABLE") && !WebServerUtil.server_ip_props.equals("BIND_IP_IS_NOT_SPECIFIED") ) {
				serverDetailsjsonObj.put("IsSpecificIPEnabled", "true");
			} else {
				serverDetailsjsonObj.put("IsSpecificIPEnabled", "false");
			}
			
			commonTrackerProperties.setProperty("Server_Details", serverDetailsjsonObj.toString());

			// ProductDetails
			JSONObject productDetails = new JSONObject();
			// Installation_Time and Installation_Timestamp come from the same "it" property, the
			// first passed through BSPUtil.getTimeFromString and the second as stored.
			productDetails.put("Build_Number", SyMUtil.getProductProperty("buildnumber"));
			productDetails.put("Installation_Time", BSPUtil.getInstance().getTimeFromString(SyMUtil.getInstallationProperty("it")));
			productDetails.put("Installation_Timestamp", SyMUtil.getInstallationProperty("it"));
			productDetails.put("OS_Name", getOSName());
			productDetails.put("JRE_Version", System.getProperty("java.runtime.version"));
			productDetails.put("Apache_Version", WebServerUtil.getApacheVersion());
			productDetails.put("Product_Mode", SyMUtil.getInstance().getProductMode());
			// The smallest BUILD_NUMBER in the build history is taken as the install build, and
			// "0" is stored when the history is empty.
			Object install_build_num = com.me.devicemanagement.framework.server.util.DBUtil.getMinOfValue("DCServerBuildHistory", "BUILD_NUMBER", null);
			install_build_num = (install_build_num == null) ? "0" : install_build_num;
			productDetails.put("Install_Build_Num", install_build_num.toString());
			commonTrackerProperties.setProperty("ProductDetails", productDetails.toString());

			// The object getMETrackParam returns becomes the shared field. Each later step must
			// therefore take and return the current field, as setHprofCountProps does, or earlier
			// keys would be lost.
			commonTrackerProperties = METrackerUtil.getMETrackParam(commonTrackerProperties, "Hprof_Last_Modified_Time", null);
			commonTrackerProperties = setHprofCountProps(commonTrackerProperties);
			SyMLogger.info(logger, sourceClass,"Setting details HRPOF", "Details Summary : DONE");

			commonTrackerProperties = METrackerUtil.getMETrackParam(commonTrackerProperties, "PID_Count", null);
			commonTrackerProperties = METrackerUtil.getMETrackParam(commonTrackerProperties, "PID_Last_Modified_Time", null);

			//Date when the latest build was detected
			JSONObject ppmInstallationJsonObj = new JSONObject();		
			// A null date makes org.json drop the key, so the stored value is then "{}".
			Object ppmInstalledDate = getPpmInstalledDate();
			ppmInstallationJsonObj.put("PPM_Installed_Date_In_Long",ppmInstalledDate);			
			commonTrackerProperties.setProperty("PPM_Installation_Details", ppmInstallationJsonObj.toString());
			
			// set debug Details
			boolean isEnable = UploadDebugFileTask.isAutomaticUploadEnable();
			String debugLogUploadStatus = "";
			JSONObject debugDetailsJsonObj = new JSONObject();
			if (isEnable == Boolean.TRUE) {
				debugLogUploadStatus = com.me.devicemanagement.framework.server.util.SyMUtil.getServerParameter("DebugLogUploadStatus");
				debugLogUploadStatus = (debugLogUploadStatus != null && !debugLogUploadStatus.isEmpty()) ? debugLogUploadStatus : "No issues found";
			} else {
				debugLogUploadStatus = "disabled";
			}
			debugDetailsJsonObj.put("IsDebugLogUploadEnabled", String.valueOf(isEnable));
			debugDetailsJsonObj.put("LatestDebugLogUploadStatus", debugLogUploadStatus);
			commonTrackerProperties.setProperty("Debug_Details", debugDetailsJsonObj.toString());
			
			// This helper writes straight into the field, so it has to run after the last
			// reassignment of the field above, or its key would land on a discarded object.
			addUpdatesLastCheckedTime();
			SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : "+getCommonTrackerProperties());
			SyMLogger.info(logger, sourceClass, "getProperties", "Common implementation ends...");

		} catch (SyMException e) {
			// The two catches only log. Whatever was set before the failure remains in the field
			// and is returned by getTrackerProperties.
			SyMLogger.error(logger, sourceClass, "updateCommonProperties", "SyMException : ", e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "updateCommonProperties", "Exception : ", e);
		}
	}

	/**
	 * Method to get the AD details from DB 
	 * @return
	 * @throws Exception
	 */
	public JSONObject getADDetails() throws Exception {
		// Gathers directory, domain, agent and OS counts into one JSON object. Exceptions are not
		// caught here, so a failure propagates to updateCommonProperties and stops the whole build
		// there.
		JSONObject adDetails = new JSONObject();

		// mc comes from the parsed SoMSummary. A missing or empty value leaves Managed_Computers
		// at "0", and a non-numeric one throws from Integer.valueOf.
		int managedComputerCount =0;		
		Properties properties = getNetworkDomainProperties();
		String mc = properties.getProperty("mc");
		if(mc != null && !mc.isEmpty()) {
			managedComputerCount = Integer.valueOf(mc);
		}

		// isADinstallation is written only when env is present, and it is "true" only when env
		// equals "ad" in any letter case.
		String val=properties.getProperty("env");
		if(val != null && !val.isEmpty()) {
			adDetails.put("isADinstallation", String.valueOf(val.equalsIgnoreCase("ad")));
		}

		adDetails.put("Managed_Computers", String.valueOf(managedComputerCount));

		// One count query is reused. The first count filters MANAGED_STATUS 62 for
		// uninstalled_computers, then setCriteria swaps in the INSTALLATION_STATUS 29 filter for
		// agent_installation_failed.
		SelectQuery computerCountQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		computerCountQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID").count());
		computerCountQuery.setCriteria(new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 62, QueryConstants.EQUAL));
		adDetails.put("uninstalled_computers", com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(computerCountQuery));

		computerCountQuery.setCriteria(new Criteria(new Column("ManagedComputer", "INSTALLATION_STATUS"), 29, QueryConstants.EQUAL));
		adDetails.put("agent_installation_failed", com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount(computerCountQuery));

		adDetails.put("removed_computer", METrackerUtil.getMETrackParams("removed_computer").getProperty("removed_computer"));

		JSONObject agentInstallationSplit = new JSONObject();
		agentInstallationSplit.put("AutoInstall", METrackerUtil.getMETrackParams("AutoInstall").getProperty("AutoInstall"));
		// The ActiveDirectory share is read from the tracked "SOM" counter, while the other two
		// shares use counters of their own name.
		agentInstallationSplit.put("ActiveDirectory", METrackerUtil.getMETrackParams("SOM").getProperty("SOM"));
		agentInstallationSplit.put("Manual", METrackerUtil.getMETrackParams("Manual").getProperty("Manual"));
		adDetails.put("agent_installation_split", agentInstallationSplit.toString());

		// These two values become null, and org.json then leaves their keys out, when the tracked
		// params are null or empty.
		Properties prop = METrackerUtil.getMETrackParams("Automatic_Agent_Install_Failed");
		adDetails.put("Automatic_Agent_Install_Failed", prop != null && !prop.isEmpty() ? prop.getProperty("Automatic_Agent_Install_Failed"):null );
		prop = METrackerUtil.getMETrackParams("Automatic_Agent_Install_Started");
		adDetails.put("Automatic_Agent_Install_Started", prop != null && !prop.isEmpty() ? prop.getProperty("Automatic_Agent_Install_Started"):null );

		/**
		 * Check the Authenticated Domains count
		 */
		adDetails.put("Managed_Domains", String.valueOf((SoMUtil.getInstance().getManagedDomainsCount(null))));

		/**
		 * Check the Authenticated WorkGroup Domains count
		 */
		adDetails.put("WorkGroup_Domains", String.valueOf((SoMUtil.getInstance().getWGManagedDomainsCount())));

		// Both domain counts below require HAS_CREDENTIALS true and split on IS_AD_DOMAIN true or
		// false.
		Criteria hasCredentialCrit = new Criteria(new Column("ManagedDomain", "HAS_CREDENTIALS"), true, QueryConstants.EQUAL);
		Criteria isAd = new Criteria(new Column("ManagedDomain", "IS_AD_DOMAIN"), true, QueryConstants.EQUAL);
		Criteria notAd = new Criteria(new Column("ManagedDomain", "IS_AD_DOMAIN"), false, QueryConstants.EQUAL);

		/**
		 * Number of Active Directory Domain added 
		 */
		adDetails.put("added_ad_domains", String.valueOf(getDomainCount(hasCredentialCrit.and(isAd))));

		/**
		 * Number of Workgroup Domain added 
		 */
		adDetails.put("added_wg_domains", String.valueOf(getDomainCount(hasCredentialCrit.and(notAd))));

		/**
		 * Number of failed domain additions, by reason
		 */
		JSONObject domainFailedCount = new JSONObject();
		// Each failure reason is a tracked counter read under its own key and placed, as the JSON
		// text of this object, in addomin_failed_addition.
		domainFailedCount.put("domain_already_exists", METrackerUtil.getMETrackParams("domain_already_exists").getProperty("domain_already_exists"));
		domainFailedCount.put("domain_validation_error", METrackerUtil.getMETrackParams("domain_validation_error").getProperty("domain_validation_error"));
		domainFailedCount.put("domain_password_error", METrackerUtil.getMETrackParams("domain_password_error").getProperty("domain_password_error"));
		domainFailedCount.put("invalid_netbios", METrackerUtil.getMETrackParams("invalid_netbios").getProperty("invalid_netbios"));

		adDetails.put("addomin_failed_addition", domainFailedCount.toString());

		/**
		 * Whether Once managed or Not
		 */
		adDetails.put("is_managed", String.valueOf(METrackerUtil.getMETrackParams("ONCE_MANAGED").getProperty("ONCE_MANAGED", Boolean.FALSE.toString())));

		/**
		 * Computer count split by OS
		 */
		JSONObject osCountAgent = new JSONObject();
		// Each count is a prefix match. "Windows 8" also covers "Windows 8.1", and "Windows
		// Server" covers every server edition, while a name matching no prefix, such as "Windows
		// 11", is not counted.
		osCountAgent.put("Windows_7", String.valueOf(getDeviceCountByOS("Windows 7")));
		osCountAgent.put("Windows_8", String.valueOf(getDeviceCountByOS("Windows 8")));
		osCountAgent.put("Windows_10", String.valueOf(getDeviceCountByOS("Windows 10")));
		osCountAgent.put("Windows_Server", String.valueOf(getDeviceCountByOS("Windows Server")));
		osCountAgent.put("Windows_Vista", String.valueOf(getDeviceCountByOS("Windows Vista")));

		adDetails.put("os_split_agent", osCountAgent.toString());

		return adDetails;
	}

	/**
	 * Counts ManagedDomain rows joined to Resource on RESOURCE_ID, and a null criteria counts them
	 * all. It returns 0 when no row comes back or a query or SQL error is caught. The finally
	 * block closes the data set before the connection.
	 */
	public int getDomainCount(Criteria cr) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
		sq.addJoin(new Join("Resource", "ManagedDomain", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		Column countDomain = new Column("ManagedDomain", "RESOURCE_ID").count();
		countDomain.setColumnAlias("count_domain");
		sq.addSelectColumn(countDomain);
		if(cr != null) {
			sq.setCriteria(cr);
		}
		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			if(ds.next()) {
				return (Integer)ds.getValue("count_domain");
			}
		} catch (QueryConstructionException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch(Exception ex) {
				logger.log(Level.WARNING,"Exception occoured in closeConnection....", ex);
			}
		}
		return 0;

	}
	public int getDeviceCountByOS(String os) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));
		sq.addJoin(new Join("Resource", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		Column deviceCount = new Column("Computer", "RESOURCE_ID").count();
		deviceCount.setColumnAlias("count_domain");
		sq.addSelectColumn(deviceCount);
		// The * appended to os acts as the trailing wildcard of the LIKE criterion, so the count
		// covers every OS_NAME that begins with os.
		os = os+"*";
		Criteria cr = new Criteria(new Column("Computer", "OS_NAME"), os, QueryConstants.LIKE);

		sq.setCriteria(cr);
		Connection conn = null;
		DataSet ds = null;
		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			if(ds.next()) {
				// The column alias set above is "count_domain", the same as in getDomainCount, so
				// this read must use that name.
				return (Integer)ds.getValue("count_domain");
			}
		} catch (QueryConstructionException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch(Exception ex) {
				logger.log(Level.WARNING,"Exception occoured in closeConnection....", ex);
			}
		}
		return 0;

	}
	
	/**
	 * Sums COUNT over ServerDebuggingFileSummary rows with FILE_TYPE 1, taken in ascending
	 * BUILD_NUMBER, and maps each build to its count. For example, rows (100, 3) and (101, 2) give
	 * Hprof_Count "5" and {"100":"3","101":"2"}.
	 */
	private Properties setHprofCountProps(
			Properties commonTrackerProperties) throws JSONException {
		int totalCount = 0;
		JSONObject buildwiseHprofJsonObj = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable(
				"ServerDebuggingFileSummary"));
		query.addSelectColumn(new Column("ServerDebuggingFileSummary","*"));
		query.addSortColumn(new SortColumn(
				"ServerDebuggingFileSummary", "BUILD_NUMBER",
				true));
		Column column = Column.getColumn(
				"ServerDebuggingFileSummary", "FILE_TYPE");
		Criteria fileCriteria = new Criteria(column, 1, QueryConstants.EQUAL);
		query.setCriteria(fileCriteria);
		RelationalAPI relapi = RelationalAPI.getInstance();
	    Connection conn = null;
	    try {
	      conn = relapi.getConnection();
	      DataSet ds = relapi.executeQuery(query, conn);
	      // If a build number repeats, the later row overwrites the earlier one in the map while
	      // the total still adds both. An error partway keeps the partial total, and HPROF_Details
	      // is written anyway.
	      while (ds.next()) {
	    	totalCount = totalCount + ds.getInt("COUNT");
	    	buildwiseHprofJsonObj.put(ds.getAsString("BUILD_NUMBER"),ds.getAsString("COUNT"));
	      }
	      ds.close();
	    } catch (Exception ex) {
	      SyMLogger.error(logger, sourceClass, "getBuildwiseHprofDetails", "Exception while getting buildwise hprof information ", ex);
	    } finally {
	      try {
	        if (conn != null) {
	          conn.close();
	        }
	      }
	      catch (Exception ex) {
	        SyMLogger.error(logger, sourceClass, "getBuildwiseHprofDetails", "Exception while closing connection ", ex);
	      }
	    }
	    JSONObject hprof = new JSONObject();
		hprof.put("Hprof_Count",String.valueOf(totalCount));
		hprof.put("HprofCountBuildWise",buildwiseHprofJsonObj.toString());
		// The parameter hides the field. The caller passes the field and stores the returned
		// object back, so the key ends up on the shared set.
		commonTrackerProperties.setProperty("HPROF_Details", hprof.toString());
	    return commonTrackerProperties;
	}

	private Properties getCommonTrackerProperties() {
		return commonTrackerProperties;
	}
	
	/**
	 * Get Operating System Name.
	 * 
	 * @return
	 */
	private String getOSName() {
		// Reads server.home/logs/systemlog.txt and returns the value from the first OS line only,
		// because the loop breaks at the first match.
		String osName = "";
		BufferedReader reader = null;
		try {
			File file = new File(System.getProperty("server.home") + File.separator + "logs" + File.separator + "systemlog.txt");
			if (file.exists()) {
				reader = new BufferedReader(new FileReader(file));
				// Take the OS name from the first line starting with the OS key
				String line = "";
				while ((line = reader.readLine()) != null) {
					// Both "OS=" and "OS : " lines are accepted. When the line holds ": ", the
					// value starts after the colon and its space, so "OS : Windows" yields
					// "Windows", and "OS=Linux" yields "Linux". The result is "" when the file or
					// a matching line is absent.
					if (line.trim().length() > 0 && (line.trim().startsWith("OS=") || line.trim().startsWith("OS : "))) {
						int index = 0;
						if (line.indexOf(": ") != -1) {
							index = line.indexOf(": ") + 2;
						} else {
							index = line.indexOf("=") + 1;
						}
						osName = line.substring(index);
						break;
					}
				}
			}
		} catch (IOException e) {
			SyMLogger.error(logger, sourceClass, "getOSName", "IOException : ", e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "getOSName", "Exception : ", e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (IOException e) {
				SyMLogger.error(logger, sourceClass, "getOSName", "IOException when closing reader: ", e);
			}
		}
		return osName;
	}
	
	/**
	 * Walks builds from the newest BUILD_NUMBER down and reports locks for at most two builds that
	 * have any.
	 */
	private JSONObject getBuildwiseLockDetails() {
//		Lock counts for the latest two builds that have locks
		JSONObject buildwiseLocksjsonObj = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("DCServerBuildHistory"));
		query.addSelectColumn(new Column("DCServerBuildHistory","*"));
		query.addSortColumn(new SortColumn("DCServerBuildHistory", "BUILD_NUMBER", false));
		RelationalAPI relapi = RelationalAPI.getInstance();
	    Connection conn = null;
	    try {
	      conn = relapi.getConnection();
	      DataSet ds = relapi.executeQuery(query, conn);
	      // locks_in_previous_builds holds the lock count since the newer build's detection time.
	      // Subtracting it from the count since this build's detection time leaves the locks that
	      // fall inside this build.
	      Long locks_in_previous_builds = 0l, total_locks;
	      int return_count=0;
	      while (ds.next() && return_count < 2) {
		    	// Worked trace: counts since the detection times of builds 300, 200 and 100 are 4,
		    	// 4 and 9, giving {"300":4,"100":5}. A negative difference, which occurs when an
		    	// older build has a later detection time, is skipped like zero.
		    	Criteria criteria = new Criteria(new Column("DbLockInfo","CREATED_TIME"), ds.getAsLong("BUILD_DETECTED_AT"), QueryConstants.GREATER_EQUAL);
		    	total_locks = (long) com.me.devicemanagement.framework.server.util.DBUtil.getRecordCount("DbLockInfo", "DBLOCKINFO_ID", criteria);
		    	Long locks_in_current_build = total_locks - locks_in_previous_builds;
		    	// Builds with no new locks are left out and do not count toward the two, but the
		    	// assignment after the if still moves the running total forward.
		    	if( locks_in_current_build > 0) {
		    		buildwiseLocksjsonObj.put(ds.getAsString("BUILD_NUMBER"),locks_in_current_build);
		    		return_count++;
		    	}
		    	locks_in_previous_builds = total_locks;
		      }
	      ds.close();
	    } catch (Exception ex) {
	    	SyMLogger.error(logger, sourceClass, "updateCommonProperties", "Exception while getting buildwise database lock information ", ex);
	    } finally {
	      try {
	        if (conn != null) {
	          conn.close();
	        }
	      }
	      catch (Exception ex) {
	        SyMLogger.error(logger, sourceClass, "updateCommonProperties", "Exception while closing connection ", ex);
	      }
	    }
	    return buildwiseLocksjsonObj;
	}

	/**
	 * Returns the time the latest build was detected, or null if not found.
	 */
	private Object getPpmInstalledDate() {
		// The descending sort with Range(0, 1) keeps only the highest build number's row. Its
		// BUILD_DETECTED_AT is returned as the raw data set value, with no type conversion.
		Object ppmInstalledDateInLong = null;
		Connection conn = null;
		RelationalAPI relapi = RelationalAPI.getInstance();
		DataSet ds = null;
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("DCServerBuildHistory"));
		Column ppmInstalledDateColumn = new Column("DCServerBuildHistory","BUILD_DETECTED_AT");
		query.addSelectColumn(ppmInstalledDateColumn);
		query.addSortColumn(new SortColumn("DCServerBuildHistory", "BUILD_NUMBER", false));
		query.setRange(new Range(0, 1));
		SyMLogger.info(logger, sourceClass, "getPpmInstalledDate", "Query is "+query.toString());

		try 
		{
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);

			if(ds.next())
			{
				ppmInstalledDateInLong = ds.getValue("BUILD_DETECTED_AT");	        	
			}
		} catch (Exception ex) {
			// On any failure the method returns null, which the builder then leaves out of the
			// JSON.
			SyMLogger.error(logger, sourceClass, "getPpmInstalledDate", "Exception while fetching data from DB in getPpmInstalledType() function", ex);
		} finally {
			try {
				if(ds != null) {
					ds.close();	    	  
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			}
			catch (Exception ex) {
				SyMLogger.error(logger, sourceClass, "getPpmInstalledDate", "Exception while closing connection in getPpmInstalledType() function", ex);
			}
		}
		return ppmInstalledDateInLong;
	}
	
	//64bit Arch Migration
	public String getDCArchMigratedInfo() {
		// Returns "-" when the folder, the file or both keys are missing, or when reading fails.
		String dcArchMigratedInfo = "-";
		try {
			String homeDir = System.getProperty("server.home");
			String dcmigrationdir = homeDir + File.separator + DC_MIGRATION_DIR;
			File dcmigrationdirFile = new File(dcmigrationdir);
			if (dcmigrationdirFile.exists()) {
				String dcmigrationInfoFilePath = dcmigrationdir + File.separator + DC_MIGRATION_INFO_FILE;
				File dcmigrationInfoFile = new File(dcmigrationInfoFilePath);
				if(dcmigrationInfoFile.exists()) {
					Properties dcmigrationInfoProps = FileAccessUtil.readProperties(dcmigrationInfoFilePath);
					// The 32-to-64 key is checked first, so it wins when both are present. A
					// 64-to-32 value v is returned as "R-v".
					if (dcmigrationInfoProps.containsKey(DC_32BIT_TO_64BIT)) {
						dcArchMigratedInfo = dcmigrationInfoProps.getProperty(DC_32BIT_TO_64BIT);
					} else if(dcmigrationInfoProps.containsKey(DC_64BIT_TO_32BIT)) {
						dcArchMigratedInfo = "R-"+dcmigrationInfoProps.getProperty(DC_64BIT_TO_32BIT);
					}
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "Exception in getDCArchMigratedInfo() method called by updateCommonProperties()", "Exception : ", ex);
		}
		return dcArchMigratedInfo;
	}

	private String getDBMigrationDetails() {
		// Fetches only the newest dbmigration row, chosen by descending SERVER_PARAM_ID. "Not yet"
		// is kept when there is none or when an error is caught.
		String dbmDetails = "Not yet";
		try {
			SelectQuery query                   = new SelectQueryImpl(Table.getTable("ServerParams"));
			Column allCol                       = Column.getColumn(null, "*");
			query.addSelectColumn(allCol);
			Column paramName = Column.getColumn("ServerParams","PARAM_NAME");
			Criteria dbmCri = new Criteria(paramName, "dbmigration", QueryConstants.EQUAL);
			query.setCriteria(dbmCri);
			SortColumn sortColumn = new SortColumn(Column.getColumn("ServerParams","SERVER_PARAM_ID"), false);
			query.addSortColumn(sortColumn);
			query.setRange(new Range(0, 1));
			DataObject data = DataAccess.get(query);
			if(!data.isEmpty()) {
				Row paramValueRow =data.getRow("ServerParams");
				// A null PARAM_VALUE is returned as null, and the builder's JSON put then drops
				// DBMigrationDtls.
				dbmDetails = (String) paramValueRow.get("PARAM_VALUE");
				SyMLogger.info(logger, sourceClass, "getDBMigrationDetails","DBMigration is found, details set in ME tracking. Value to be sent :  " + dbmDetails);
			}
		} catch(Exception ex) {
			SyMLogger.error(logger, sourceClass, "getDBMigrationDetails","Exception occurred while setting flag for dbmigration", ex);
		}
		return dbmDetails;

	}
	/**
	 * Adds the last modified time of the updates data.
	 */
	private void addUpdatesLastCheckedTime() {
		// put goes straight to the Hashtable, which rejects nulls, so a missing parameter is
		// stored as "" instead.
		String lastCheckedAt=UpdatesParamUtil.getUpdParameter("updatesLastModifiedAt");
		commonTrackerProperties.put("FlashUpdsLastChkdAt", lastCheckedAt==null?"":lastCheckedAt);
	}
	/**
	 * Parses the SoM summary parameter into domain properties.
	 * 
	 * @return
	 */
	private Properties getNetworkDomainProperties() {
		// SoMSummary is a "|"-separated list of key-value segments such as "adc-3|env-ad|mc-12",
		// which yields adc=3, env=ad and mc=12. A blank or missing summary gives empty properties.
		Properties domainProps=new Properties();
		try {
			String  somSummary = SyMUtil.getSyMParameter("SoMSummary");
			if(somSummary != null && somSummary.trim().length() > 0) {
				String[] summaryArray = somSummary.split("\\|");
				for (int i = 0; i < summaryArray.length; i++) {
					if(summaryArray[i].startsWith("adc")) {
						// adc and wgc split with a limit of 2, so hyphens inside their values are
						// kept, as in "adc-a-b" giving "a-b".
						domainProps.put("adc",summaryArray[i].split("-",2)[1]);
					}
					if(summaryArray[i].startsWith("wgc")) {
						domainProps.put("wgc",summaryArray[i].split("-",2)[1]);
					}
					if(summaryArray[i].startsWith("env")) {
						// env, sErr and mc split without a limit, so only the text up to the next
						// hyphen is kept, as in "mc-12-x" giving "12". A segment with no hyphen
						// throws, and the empty catch keeps only the keys found before it.
						domainProps.put("env",summaryArray[i].split("-")[1]);
					}
					if(summaryArray[i].startsWith("sErr")) {
						domainProps.put("sErr",summaryArray[i].split("-")[1]);
					}
					if(summaryArray[i].startsWith("mc")) {
						domainProps.put("mc",summaryArray[i].split("-")[1]);
					}
				}
			}
		}catch (Exception e) {
		}

		return domainProps;
	}
}
