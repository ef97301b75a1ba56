/* Stand-in for the framework's data object to JSON converter: {"Table": [{"COLUMN": value, ...}, ...]}. */
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {

    public static String getJsonString(DataObject dataObject, boolean pretty) throws Exception {
        JSONObject json = new JSONObject();
        for (String table : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator<Row> it = dataObject.getRows(table); it.hasNext(); ) {
                Row row = it.next();
                JSONObject rowJson = new JSONObject();
                row.getColumns().forEach(column -> rowJson.put(column, row.get(column) == null ? JSONObject.NULL : row.get(column)));
                rows.put(rowJson);
            }
            json.put(table, rows);
        }
        return pretty ? json.toString(2) : json.toString();
    }
}
