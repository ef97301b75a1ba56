/* Stand-in for the framework's update query: UPDATE table SET ... WHERE ... */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            sql.append(separator).append(entry.getKey()).append(" = ?");
            params.add(entry.getValue());
            separator = ", ";
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        return sql.toString();
    }
}
