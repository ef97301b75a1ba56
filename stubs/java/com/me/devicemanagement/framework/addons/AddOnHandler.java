/*
 * Stand-in for the framework's add-on handler: add-ons are rows of AddOns, a customer's add-on
 * status a row of AddOnsToCustomerRel; a status change goes through the add-on handlers that the
 * module descriptor registers.
 */
package com.me.devicemanagement.framework.addons;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import host.Db;
import host.Host;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnHandler {
    private static final AddOnHandler INSTANCE = new AddOnHandler();

    public static AddOnHandler getInstance() {
        return INSTANCE;
    }

    /** Every add-on, in id order: add_on_name and add_on_status. */
    public JSONArray getAddOnsDetails() {
        JSONArray addOns = new JSONArray();
        for (Object[] row : Db.query("SELECT ADD_ON_NAME, ADDON_STATUS FROM AddOns ORDER BY ADD_ON_ID")) {
            addOns.put(new JSONObject().put("add_on_name", row[0]).put("add_on_status", row[1]));
        }
        return addOns;
    }

    /** Sets the customer's status of the add-on (add_on_name, status) when every handler's pre-handling agrees, then post-handles. */
    public void enableOrDisableAddOnsForSpecificCustomer(JSONObject addOn, Long customerId) {
        int status = addOn.getInt("status");
        JSONObject json = new JSONObject(addOn.toString()).put("customer_id", customerId);
        for (Object handler : Host.current().getParts("addon_handlers")) {
            if (!((AddOnsApplicationHandler) handler).addOnPreHandling(status, json)) {
                return;
            }
        }
        Db.update("MERGE INTO AddOnsToCustomerRel (ADD_ON_NAME, CUSTOMER_ID, ADDON_STATUS) KEY (ADD_ON_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", addOn.getString("add_on_name"), customerId, status);
        for (Object handler : Host.current().getParts("addon_handlers")) {
            ((AddOnsApplicationHandler) handler).addOnPostHandling(status, json);
        }
    }

    /** Writes the add-ons with their status into the customer's addon-status.json. */
    public void generateAddonsMeta(Long customerId) throws Exception {
        ApiFactoryProvider.getFileAccessAPI().writeFile(DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "addon-status.json",
                getAddOnsDetails().toString().getBytes());
    }
}
