/*
 * Gathers the module's database and formatting helpers around one eagerly built singleton, with
 * the parameter and raw-SQL helpers static. Parameters live in two tables: BSPParams keeps one row
 * per name and is replaced by delete-then-add. BSPParamsToCustRel keeps one row per name and
 * customer, and its get, set and remove all match rows through one shared criteria builder. Raw
 * statements go through executeUpdate, which binds every value as a parameter and wraps SQL
 * failures in DataAccessException.
 */
package com.me.bmp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The module's shared helpers. */
public class BSPUtil {

    private static final BSPUtil INSTANCE = new BSPUtil();

    public static BSPUtil getInstance() {
        return INSTANCE;
    }

    /** Closes both; either may be null. */
    public void closeDataSetAndConnection(DataSet ds, Connection conn) {
        // One catch covers both closes, so if closing the DataSet throws, the connection is not
        // closed and only the warning is logged.
        try {
            if (ds != null) {
                ds.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            Logger.getLogger("BMPServiceLogger").log(Level.WARNING, "Cannot close the connection", e);
        }
    }

    /** The stored path of an uploaded file (the host's UploadedFile table), or null. */
    public String getBSPFilePath(long fileId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("UploadedFile", "FILE_ID"), fileId, QueryConstants.EQUAL);
        // If more than one row has this file id, getFirstValue yields only the first row's path.
        return (String) DataAccess.get("UploadedFile", criteria).getFirstValue("UploadedFile", "FILE_PATH");
    }

    /** A time in milliseconds, given as text, as yyyy-MM-dd HH:mm:ss in the server's time zone; null for no text. */
    public String getTimeFromString(String millis) {
        // Blank or whitespace-only text returns null before parsing. Other text that is not a
        // whole number makes Long.parseLong throw NumberFormatException. For example, "0" formats
        // as the epoch instant in the server's zone. A new SimpleDateFormat is built per call, so
        // no instance of that non-thread-safe class is shared.
        if (millis == null || millis.trim().isEmpty()) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(millis.trim())));
    }

    /** The module's global parameter (table BSPParams), or null when it is not set. */
    public static String getBSPParameter(String paramName) {
        try {
            // The checked DataAccessException is rethrown unchecked, so callers need no throws
            // clause.
            return (String) DataAccess.get("BSPParams", new Criteria(Column.getColumn("BSPParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL)).getFirstValue("BSPParams", "PARAM_VALUE");
        } catch (DataAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Deleting every row with the name before adding one leaves at most one row per name, even if
     * duplicates existed before.
     */
    public static void addOrUpdateBSPParameter(String paramName, String paramValue) throws DataAccessException {
        DataAccess.delete("BSPParams", new Criteria(Column.getColumn("BSPParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        Row row = new Row("BSPParams");
        row.set("PARAM_NAME", paramName);
        row.set("PARAM_VALUE", paramValue);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /** Sets the customer's parameter, adding it when it is not there yet. */
    public static void addOrUpadteBSPParamsToCustRel(String paramName, String paramValue, Long customerId) throws DataAccessException {
        // Loads the current row for the name and customer. With none, a new row is added to the
        // same DataObject; otherwise its value is changed in place. A single update call then
        // writes either case.
        DataObject dataObject = DataAccess.get("BSPParamsToCustRel", getBSPParamCriteria(paramName, customerId));
        Row row = dataObject.getRow("BSPParamsToCustRel");
        if (row == null) {
            row = new Row("BSPParamsToCustRel");
            row.set("PARAM_NAME", paramName);
            row.set("CUSTOMER_ID", customerId);
            row.set("PARAM_VALUE", paramValue);
            dataObject.addRow(row);
        } else {
            row.set("PARAM_VALUE", paramValue);
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    /** The customer's parameter value, or null when it is not set. */
    public static String getBSPParamsToCustRelFromDB(String paramName, Long customerId) {
        try {
            Row row = DataAccess.get("BSPParamsToCustRel", getBSPParamCriteria(paramName, customerId)).getRow("BSPParamsToCustRel");
            // A missing row gives null rather than an exception, while a database error is
            // rethrown unchecked.
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (DataAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void removeBSPParamsToCustRel(String paramName, Long customerId) throws DataAccessException {
        DataAccess.delete("BSPParamsToCustRel", getBSPParamCriteria(paramName, customerId));
    }

    /**
     * Shared by get, set and remove, so all three match on both the parameter name and the
     * customer id.
     */
    private static Criteria getBSPParamCriteria(String paramName, Long customerId) {
        return new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), paramName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    /** The persistence handle the module reads and writes through. */
    public static Persistence getPersistence() {
        // A new Persistence object is built on each call; none is cached.
        return new Persistence();
    }

    /** Runs one SQL statement, every value a parameter; the count of rows changed. */
    public static int executeUpdate(String sql, Object... params) throws DataAccessException {
        // Try-with-resources closes the statement and then the connection even when executeUpdate
        // throws. The params are bound in order to the ? placeholders, and a SQLException is
        // rethrown with the statement text.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = RelationalAPI.prepare(connection, sql, Arrays.asList(params))) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Update failed: " + sql, e);
        }
    }

    /** Throws DEVICE0001 naming the resources of the list that are not the current customer's. */
    public void validateDeviceCustomerMapping(List resourceIDs) throws DataAccessException {
        // Queries only those listed ids owned by the current customer. Starting from a copy of the
        // input and removing each id found leaves the ids that are missing or owned elsewhere. For
        // example, ids [1,2,3] with rows for 1 and 3 throw naming [2].
        Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get("Resource", criteria);
        List unmapped = new ArrayList(resourceIDs);
        for (Iterator rows = dataObject.getRows("Resource"); rows.hasNext(); ) {
            // List.remove drops only the first equal element, so an id listed twice is removed
            // once and its duplicate still ends up in the error.
            unmapped.remove(((Row) rows.next()).get("RESOURCE_ID"));
        }
        if (!unmapped.isEmpty()) {
            throw new APIException("DEVICE0001", "Devices not found for this customer: " + unmapped);
        }
    }
}
