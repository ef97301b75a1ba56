/* Stand-in for the framework's database helpers. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.adventnet.persistence.DataAccessException;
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

    /** A new data object holding the rows of all the given ones, each row keeping its state. */
    public static DataObject mergeDOs(List dataObjects) throws DataAccessException {
        DataObject merged = new WritableDataObject();
        for (Object dataObject : dataObjects) {
            merged.merge((DataObject) dataObject);
        }
        return merged;
    }
}
