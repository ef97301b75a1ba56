/*
 * Scheduled job that starts a browser inventory scan for every managed resource of the customer
 * that owns the schedule. It resolves the customer from the schedule name in the task properties,
 * issues scan commands through the command handler, then notifies agents with a scan notification
 * carrying the same resource list.
 */
package com.me.bmp.server.scheduler.task.inv.scan;

import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.command.BMPInvCommandHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvScanScheduler implements SchedulerExecutionInterface {
    
    Logger logger;
    
    public InvScanScheduler() {
        logger = Logger.getLogger("BMPInventoryLogger");
    }

    @Override
    public void executeTask(final Properties props) {
        //Getting the ResourceList associated to this schedule
        String scheduleName = ""+props.get("scheduleName");
        // The properties must carry scheduleName; if it is absent, string concatenation turns it
        // into "null", and that name is looked up.
        Long customerID = ApiFactoryProvider.getSchedulerAPI().getCustomerID(scheduleName);
        List resourceIDs = BMPCommandRepository.getInstance().getManagedResourceList(customerID);
        logger.log(Level.INFO, " *** Schedule Browser Scan started for customer ID {0}  Resource List -- {1}",new Object[]{customerID,resourceIDs});
        //Sending new Scan command to the resources
        BMPInvCommandHandler.getInstance().scanDevice(resourceIDs);
       //Sending Notification to Agent about Scan Inventory
        Properties prop = new Properties();
        prop.put("command", "scan");
        // The whole resource list is stored as the value, not a single ID.
        prop.put("resource_id", resourceIDs);
        NotificationHandler.getInstance().sendNotification(prop);
    }
    
}
