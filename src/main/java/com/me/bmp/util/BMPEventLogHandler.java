package com.me.bmp.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Writes the module's entries to the host's event log (EventLog). */
public class BMPEventLogHandler {

    private static final BMPEventLogHandler INSTANCE = new BMPEventLogHandler();
    private static final Logger LOGGER = Logger.getLogger("BMPConfigurationLogger");

    public static BMPEventLogHandler getInstance() {
        return INSTANCE;
    }

    /**
     * One row from event_id, user_name, customer_id, remarks (an i18n key), remarks_args, and the
     * optional resource_id and update_time (now when absent). A failure is only logged.
     */
    public void BMPEventLogEntry(JSONObject logEntry) {
        Row row = new Row("EventLog");
        row.set("EVENT_ID", logEntry.getInt("event_id"));
        row.set("USER_NAME", logEntry.optString("user_name", null));
        row.set("CUSTOMER_ID", logEntry.getLong("customer_id"));
        row.set("REMARKS", logEntry.optString("remarks", null));
        row.set("REMARKS_ARGS", logEntry.optString("remarks_args", null));
        row.set("RESOURCE_ID", logEntry.has("resource_id") ? logEntry.getLong("resource_id") : null);
        row.set("UPDATE_TIME", logEntry.optLong("update_time", System.currentTimeMillis()));
        WritableDataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        try {
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while adding the event log entry " + logEntry, e);
        }
    }
}
