/*
 * Runs as a scheduled task that reads customerId and userId from its properties. The three
 * compliance populators run in order, each on its own fresh copy of the same JSON. The flag is
 * written only after all three succeed; any exception skips the remaining steps and is logged, not
 * rethrown.
 */
package com.me.bmp.server.addons;

import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Creates the customer's (customerId) default, STIG and CIS compliance profiles, made by userId,
 * and records enable_compliance_bsp so that enabling the add-on again does not repeat it.
 */
public class BSPEnableAsyncTask implements SchedulerExecutionInterface {
    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");

    @Override
    public void executeTask(Properties props) {
        Long customerId = (Long) props.get("customerId");
        try {
            // The JSON is built once as a string and parsed anew for each populator, so changes
            // one populator makes to its object cannot reach the next.
            String json = new JSONObject().put("CUSTOMER_ID", customerId).put("CREATED_BY", props.get("userId")).toString();
            ComplianceProfileHandler complianceProfileHandler = new ComplianceProfileHandler();
            complianceProfileHandler.populateDefaultComplianceProfile(new JSONObject(json));
            complianceProfileHandler.populateStigComplianceProfile(new JSONObject(json));
            complianceProfileHandler.populateCisComplianceProfile(new JSONObject(json));
            // Reached only when all three profiles were created without an exception.
            BSPUtil.addOrUpadteBSPParamsToCustRel("enable_compliance_bsp", "true", customerId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the compliance profiles of customer " + customerId, ex);
        }
    }
}
