/*
 * Checks that scan commands reach only the intended devices, both when CommandFacade.scanDevices
 * is asked directly and when InvScanScheduler runs a named schedule. Each test inserts its own
 * customers and resources in a separate id range, runs the scan, and counts the rows it left in
 * BMPResourceCommands, EventLog and AgentNotification.
 */
package com.me.bmp.server.command;

import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.command.device.CommandFacade;
import com.me.bmp.server.scheduler.task.inv.scan.InvScanScheduler;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ScanTest {

    /**
     * Prefixes the fragment with SELECT COUNT(*) FROM, so callers pass a table name and a WHERE
     * clause. The Long cast fails if the count comes back as any other type.
     */
    private static long count(String sql, Object... params) {
        return (Long) value("SELECT COUNT(*) FROM " + sql, params);
    }

    @Test
    void scanningDevicesQueuesLogsAndNotifiesOnlyForTheCustomersDevices() {
        sql("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (60900, 'other')");
        // 60001 and 60002 belong to customer 1 and 60003 to the other customer, which the second
        // call mixes in.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (60001, 'pc-a', 1), (60002, 'pc-b', 1), (60003, 'pc-c', 60900)");

        new CommandFacade().scanDevices(new JSONObject().put("DEVICE_IDS", new JSONArray(List.of(60001, 60002))));

        // Each requested device gets one scan command and one event whose remark argument is the
        // device's name.
        assertEquals(2, count("BMPResourceCommands WHERE COMMAND_NAME = 'scan' AND RESOURCE_ID IN (60001, 60002)"));
        assertEquals(2, count("EventLog WHERE EVENT_ID = 50151 AND USER_NAME = 'admin' AND CUSTOMER_ID = 1 AND REMARKS = 'bmp.actionlog.inv.scan_success'"
                + " AND ((RESOURCE_ID = 60001 AND REMARKS_ARGS = 'pc-a') OR (RESOURCE_ID = 60002 AND REMARKS_ARGS = 'pc-b'))"));
        // A single notification covers both devices, with their ids joined by a comma in request
        // order.
        assertEquals(1, count("AgentNotification WHERE COMMAND = 'scan' AND RESOURCE_IDS = '60001,60002'"));

        // Including a device of another customer makes the whole call fail with DEVICE0001. The
        // counts below show that nothing new was added, not even for 60001, which was valid.
        APIException refused = assertThrows(APIException.class,
                () -> new CommandFacade().scanDevices(new JSONObject().put("DEVICE_IDS", new JSONArray(List.of(60001, 60003)))));
        assertEquals("DEVICE0001", refused.getErrorCode());
        assertEquals(1, count("BMPResourceCommands WHERE RESOURCE_ID = 60001"));
        assertEquals(0, count("BMPResourceCommands WHERE RESOURCE_ID = 60003"));
        assertEquals(1, count("EventLog WHERE RESOURCE_ID = 60001"));
        assertEquals(0, count("AgentNotification WHERE RESOURCE_IDS LIKE '%60003%'"));
    }

    @Test
    void scheduledScanCoversEveryManagedDeviceOfTheSchedulesCustomer() {
        sql("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (61900, 'scheduled')");
        // The schedule row ties the name ScanTest to customer 61900, whose devices the task should
        // scan.
        sql("INSERT INTO Schedule (SCHEDULE_NAME, CUSTOMER_ID) VALUES ('ScanTest', 61900)");
        // Of the five resources, two are plainly managed, one has ManagedResourceBsp status 24,
        // one has ManagedComputer status 62 instead of 61, and one belongs to customer 1.
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, CUSTOMER_ID) VALUES (61001, 'a', 61900), (61002, 'b', 61900), (61003, 'removed', 61900), (61004, 'unmanaged', 61900), (61005, 'elsewhere', 1)");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (61001, 61, 22), (61002, 61, 22), (61003, 61, 22), (61004, 62, 22), (61005, 61, 22)");
        sql("INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (61001, 61, 22), (61002, 61, 22), (61003, 61, 24), (61004, 61, 22), (61005, 61, 22)");
        // The task receives only the schedule name through its properties.
        Properties props = new Properties();
        props.setProperty("scheduleName", "ScanTest");

        new InvScanScheduler().executeTask(props);

        // Only 61001 and 61002 get a scan command, and the notification check accepts either order
        // of their ids.
        assertEquals(2, count("BMPResourceCommands WHERE COMMAND_NAME = 'scan' AND RESOURCE_ID BETWEEN 61001 AND 61005"));
        assertEquals(2, count("BMPResourceCommands WHERE RESOURCE_ID IN (61001, 61002)"));
        assertEquals(1, count("AgentNotification WHERE COMMAND = 'scan' AND RESOURCE_IDS IN ('61001,61002', '61002,61001')"));
    }
}
