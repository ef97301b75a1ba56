/* Stand-in for the framework's row: one table's column values, column names case-insensitive. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /** The primary key columns that this row holds; all its columns when the table has no key. */
    List<String> keyColumns() {
        List<String> keys = RelationalAPI.getInstance().getPrimaryKeyColumns(tableName);
        return !keys.isEmpty() && values.keySet().containsAll(keys) ? keys : getColumns();
    }

    /** Whether the other row is the same database row: same table and key. */
    boolean sameAs(Row other) {
        if (other == this) {
            return true;
        }
        if (!tableName.equalsIgnoreCase(other.tableName)) {
            return false;
        }
        for (String key : keyColumns()) {
            Object a = get(key);
            Object b = other.get(key);
            if (a == null || !Objects.equals(a instanceof Number ? ((Number) a).longValue() : a, b instanceof Number ? ((Number) b).longValue() : b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
