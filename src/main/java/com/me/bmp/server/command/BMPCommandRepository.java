/*
 * Finds, for one customer, the resources whose module row and computer row both carry the fixed
 * status values below, and returns their ids. A database error is logged and the list collected so
 * far is returned, so callers cannot tell a failure from a customer with no devices.
 */
package com.me.bmp.server.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BMPCommandRepository {

    private static final BMPCommandRepository INSTANCE = new BMPCommandRepository();
    private static final Logger LOGGER = Logger.getLogger("BMPInventoryLogger");

    public static BMPCommandRepository getInstance() {
        return INSTANCE;
    }

    /** Ids of the customer's managed computers that have the module installed; empty on error. */
    public List getManagedResourceList(Long customerId) {
        List resourceIDs = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
        // Inner joins drop module rows that have no matching ManagedComputer or Resource row.
        sq.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        // The Resource join supplies CUSTOMER_ID for the filter.
        sq.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
        // All four conditions must hold; the numbers are status codes and are compared as they
        // stand.
        sq.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"), Integer.valueOf(22), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL)));
        try {
            DataObject dataObject = DataAccess.get(sq);
            Iterator rows = dataObject.getRows("ManagedResourceBsp");
            while (rows.hasNext()) {
                // Ids are added as raw objects, in the order the query returns them.
                resourceIDs.add(((Row) rows.next()).get("MANAGED_RESOURCE_ID"));
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while getting the managed resources of customer " + customerId, e);
        }
        return resourceIDs;
    }
}
