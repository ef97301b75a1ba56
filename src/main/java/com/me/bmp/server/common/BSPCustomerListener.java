/*
 * When a customer is added, sets up that customer's defaults. It picks a creating user and
 * populates three compliance profiles. It applies the global BrowserSecurity add-on status to the
 * customer when that status is non-zero, writes the customer's agent settings back, and refreshes
 * metadata files. All steps share one try block, so a failure stops the remaining steps and is
 * only logged with the customer id. The other three customer callbacks do nothing.
 */
package com.me.bmp.server.common;

import com.me.bmp.server.agent.settings.AgentSettingsHandler;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.util.SMPAddonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BSPCustomerListener implements CustomerListener {
    Logger bspCustomerLogger = Logger.getLogger(BSPCustomerListener.class.getName());
    @Override
    public void customerAdded(CustomerEvent customerEvent) {
        Long customerID = customerEvent.customerID;
        JSONObject json = new JSONObject();
        try {
            json.put("CUSTOMER_ID", customerID);
            // The current user id is preferred. When it is null, the first login holding the
            // BSPSettings_Read role for this customer is used instead. If no such login exists,
            // CREATED_BY is left out.
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            if(userId!=null){
                json.put("CREATED_BY", userId);
            }else{
                List loginIdList = DMUserHandler.getLoginIDsForAAARoleName("BSPSettings_Read", customerID);
                if (loginIdList.size() > 0) {
                    Long loginId = (Long) loginIdList.get(0);
                    userId = DMUserHandler.getDCUserID(loginId);
                    json.put("CREATED_BY", userId);
                }
            }
            ComplianceProfileHandler complianceProfileHandler = new ComplianceProfileHandler();
            // Each profile call gets a fresh copy parsed from the string form, so changes one
            // handler makes to its argument do not reach the others.
            complianceProfileHandler.populateDefaultComplianceProfile(new JSONObject(json.toString()));
            complianceProfileHandler.populateStigComplianceProfile(new JSONObject(json.toString()));
            complianceProfileHandler.populateCisComplianceProfile(new JSONObject(json.toString()));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("add_on_name", "BrowserSecurity");
            JSONArray addOnsArray = AddOnHandler.getInstance().getAddOnsDetails();
            if (addOnsArray != null && addOnsArray.length() > 0) {
                // The loop stops at the first BrowserSecurity entry with a non-zero status. With
                // status 1, for example, {add_on_name: BrowserSecurity, status: 1} is applied to
                // this customer. Entries with status 0 are skipped, so in that case no status is
                // applied.
                for (int it = 0; it < addOnsArray.length(); it++) {
                    JSONObject addOnJSON = addOnsArray.getJSONObject(it);
                    if (addOnJSON.has("add_on_name") && addOnJSON.getString("add_on_name").equalsIgnoreCase("BrowserSecurity")) {
                        if (addOnJSON.getInt("add_on_status") != 0) {
                            jsonObject.put("status", addOnJSON.getInt("add_on_status"));
                            AddOnHandler.getInstance().enableOrDisableAddOnsForSpecificCustomer(jsonObject, customerID);
                            break;
                        }
                    }
                }
            }
            // The current settings are read, customer_id is added, and the settings are saved
            // back.
            JSONObject agentSettings = AgentSettingsHandler.getAgentSettings(customerID);
            agentSettings.put("customer_id", customerID);
            AgentSettingsHandler.updateAgentSettings(agentSettings);
            SMPAddonUtil.getInstance().updatedDSMetaDataFiles(customerID);
        } catch (Exception ex) {
            bspCustomerLogger.log(Level.SEVERE, " *** Exception while updating add on Status to the Customer ***  - Customer ID : " + customerID, ex);
        }
    }

    /**
     * Intentionally empty, like the deleted and updated callbacks below.
     */
    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {
    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {
    }
}
