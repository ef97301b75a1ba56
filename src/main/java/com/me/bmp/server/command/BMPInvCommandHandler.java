/*
 * Queues a scan command for each given resource as BMPResourceCommands rows, added in one batch; a
 * database failure is logged and rethrown.
 */
package com.me.bmp.server.command;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Queues inventory commands for the agents, which fetch them from BMPResourceCommands. */
public class BMPInvCommandHandler {

    private static final BMPInvCommandHandler INSTANCE = new BMPInvCommandHandler();
    private static final Logger LOGGER = Logger.getLogger("BMPInventoryLogger");

    public static BMPInvCommandHandler getInstance() {
        return INSTANCE;
    }

    /** Queues one scan command for each resource id. */
    public void scanDevice(List resourceIDs) {
        WritableDataObject dataObject = new WritableDataObject();
        // One timestamp is taken for the whole batch, so every row gets the same ADDED_TIME.
        long now = System.currentTimeMillis();
        // Duplicate ids queue duplicate rows.
        for (Object resourceID : resourceIDs) {
            Row row = new Row("BMPResourceCommands");
            row.set("RESOURCE_ID", resourceID);
            row.set("COMMAND_NAME", "scan");
            row.set("ADDED_TIME", now);
            dataObject.addRow(row);
        }
        try {
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while queueing the scan command", e);
            // Unlike the repository lookup, this failure is rethrown unchecked, so the caller sees
            // it.
            throw new IllegalStateException(e);
        }
    }
}
