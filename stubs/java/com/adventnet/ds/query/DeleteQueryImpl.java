/* Stand-in for the framework's delete query: deletes the base table's rows that match over its joins. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toSql(List<Object> params) {
        String where = criteria == null ? "" : " WHERE " + criteria.toSql(params);
        if (joins.isEmpty()) {
            return "DELETE FROM " + tableName + where;
        }
        StringBuilder select = new StringBuilder("SELECT ").append(tableName).append("._ROWID_ FROM ").append(tableName);
        joins.forEach(join -> select.append(join.toSql()));
        return "DELETE FROM " + tableName + " WHERE _ROWID_ IN (" + select + where + ")";
    }
}
