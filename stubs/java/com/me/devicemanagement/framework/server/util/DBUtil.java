/* Stand-in for the framework's database helpers. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import host.Db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

    /** The column's value in each row, in a mutable list. */
    public static List getColumnValuesAsList(Iterator rows, String column) {
        List values = new ArrayList();
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }

    /** The column's value in the table's first row, or null. */
    public static Object getFirstValueFromDBWithOutCriteria(String table, String column) throws DataAccessException {
        return DataAccess.get(table, null).getFirstValue(table, column);
    }

    /** The returnColumn value of the first row whose criteriaColumn equals criteriaValue; null if none. */
    public static Object getValueFromDB(String table, String criteriaColumn, Object criteriaValue, String returnColumn) throws SyMException {
        try {
            return DataAccess.get(table, new Criteria(Column.getColumn(table, criteriaColumn), criteriaValue, QueryConstants.EQUAL)).getFirstValue(table, returnColumn);
        } catch (DataAccessException e) {
            throw new SyMException(1001, e);
        }
    }

    /** The number of non-null values of the column in the rows that match the criteria (all rows when null). */
    public static int getRecordCount(String table, String column, Criteria criteria) {
        return ((Number) aggregate(table, criteria, "COUNT(" + column + ")")[0]).intValue();
    }

    /** The value of the count column (the first) of the query's first row. */
    public static int getRecordCount(SelectQuery query) {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        return ((Number) Db.value(sql, params.toArray())).intValue();
    }

    /** Each column's largest value in the rows that match the criteria; columns without a value are left out. */
    public static Hashtable getMaxOfValues(String table, String[] columns, Criteria criteria) {
        String[] maxima = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            maxima[i] = "MAX(" + columns[i] + ")";
        }
        Object[] values = aggregate(table, criteria, maxima);
        Hashtable result = new Hashtable();
        for (int i = 0; i < columns.length; i++) {
            if (values[i] != null) {
                result.put(columns[i], values[i]);
            }
        }
        return result;
    }

    /** The column's smallest value in the rows that match the criteria; null when there is none. */
    public static Object getMinOfValue(String table, String column, Criteria criteria) {
        return aggregate(table, criteria, "MIN(" + column + ")")[0];
    }

    private static Object[] aggregate(String table, Criteria criteria, String... columns) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + table + (criteria == null ? "" : " WHERE " + criteria.toSql(params));
        return Db.query(sql, params.toArray()).get(0);
    }

    /** The database the host runs, in lower case (h2). */
    public static String getActiveDBName() {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            return connection.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
    /** A new data object holding the rows of all the given ones, each row keeping its state. */
    public static DataObject mergeDOs(List dataObjects) throws DataAccessException {
        DataObject merged = new WritableDataObject();
        for (Object dataObject : dataObjects) {
            merged.merge((DataObject) dataObject);
        }
        return merged;
    }
}
