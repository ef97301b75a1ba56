/* Stand-in for the framework's select query. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    List getTableList();

    void addJoin(Join join);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void addSelectColumn(Column column);

    /** The selected columns, with every "*" spelt out as the table's columns. */
    List<Column> getSelectColumns();

    void addSortColumn(SortColumn sortColumn);

    void setGroupByClause(GroupByClause groupByClause);

    void setRange(Range range);

    /** The query as SQL, with every criteria value added to params. */
    String toSql(List<Object> params);
}
