/* Stand-in for the framework's database helpers. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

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

    /** A new data object holding the rows of all the given ones, each row keeping its state. */
    public static DataObject mergeDOs(List dataObjects) throws DataAccessException {
        DataObject merged = new WritableDataObject();
        for (Object dataObject : dataObjects) {
            merged.merge((DataObject) dataObject);
        }
        return merged;
    }
}
