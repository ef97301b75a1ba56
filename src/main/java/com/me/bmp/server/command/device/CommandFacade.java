/*
 * Starts an inventory scan on the devices listed in a message for the current customer. It first
 * validates the device-to-customer mapping, then issues the scan command, writes one event-log
 * entry per device, and finally sends a single "scan" notification listing every id. An
 * APIException passes through unchanged, and any other failure is reported as APIException
 * "IAM0003".
 */
package com.me.bmp.server.command.device;

import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.command.BMPInvCommandHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPEventLogHandler;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandFacade {

    /**
     * The message must hold DEVICE_IDS as a JSON array of longs; if the key is missing,
     * getJSONArray throws and the result is IAM0003.
     */
    public void scanDevices(JSONObject message) throws APIException {
        try {
            JSONArray selectedSystems = message.getJSONArray("DEVICE_IDS");
            long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            String userName = DMUserHandler.getDCUser(currentlyLoggedInUserLoginId);
            // This runs before the scan, logging and notification, so an exception here stops all
            // three.
            BSPUtil.getInstance().validateDeviceCustomerMapping(JSONUtil.getInstance().convertLongJSONArrayTOList(selectedSystems));
            String sEventLogRemarks = "bmp.actionlog.inv.scan_success";
            Object remarksArgs = null;
            // A single JSON object is reused for every device; resource_id and remarks_args are
            // overwritten before each log call.
            JSONObject logEntryJSON = new JSONObject();
            logEntryJSON.put("user_name", userName);
            logEntryJSON.put("customer_id", customerId);
            logEntryJSON.put("remarks", sEventLogRemarks);
            logEntryJSON.put("event_id", 50151);
            BMPInvCommandHandler.getInstance().scanDevice(JSONUtil.getInstance().convertLongJSONArrayTOList(selectedSystems));
            if (selectedSystems != null) {
                int noOfSystems = selectedSystems.length();
                List resourceIDsList = new ArrayList();
                // For example, DEVICE_IDS [11, 12] produces two log entries, each with its own
                // resource name, followed by one notification whose resource_id is the list [11,
                // 12].
                for (int i = 0; i < noOfSystems; i++) {
                    Long resID = selectedSystems.getLong(i);
                    resourceIDsList.add(resID);
                    logEntryJSON.put("resource_id", resID);
                    remarksArgs = ResourceDataProvider.getResourceName(resID);
                    logEntryJSON.put("remarks_args", remarksArgs);
                    BMPEventLogHandler.getInstance().BMPEventLogEntry(logEntryJSON);
                }
                Properties prop = new Properties();
                prop.put("command", "scan");
                prop.put("resource_id", resourceIDsList);
                NotificationHandler.getInstance().sendNotification(prop);
            }

        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new APIException("IAM0003");

        }
    }

}
