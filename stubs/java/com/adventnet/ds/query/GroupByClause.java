/* Stand-in for the framework's GROUP BY clause. */
package com.adventnet.ds.query;

import java.util.List;
import java.util.stream.Collectors;

public class GroupByClause {
    private final List<Column> columns;

    public GroupByClause(List<Column> columns) {
        this.columns = columns;
    }

    public String toSql() {
        return " GROUP BY " + columns.stream().map(Column::toSql).collect(Collectors.joining(", "));
    }
}
