/* Stand-in for the framework's detached query result: runs the query on its own connection. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.List;

public class DMDataSetWrapper extends DataSet {

    private DMDataSetWrapper(List<Column> columns, List<Object[]> rows) {
        super(columns, rows);
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            List<Column> columns = query.getSelectColumns();
            return new DMDataSetWrapper(columns, RelationalAPI.getInstance().readRows(query, columns, connection));
        }
    }
}
