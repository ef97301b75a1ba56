/*
 * Stand-in for the framework's result cursor. The rows are read at once, so the cursor stays
 * usable after its connection is closed. A value is found by select alias, by Alias.COLUMN or by
 * column name, or by its 1-based position; a COUNT column comes back as an Integer.
 */
package com.adventnet.ds.query;

import java.util.List;

public class DataSet {
    private final List<Column> columns;
    private final List<Object[]> rows;
    private int position = -1;

    public DataSet(List<Column> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public boolean next() {
        return ++position < rows.size();
    }

    public Object getValue(int index) {
        return rows.get(position)[index - 1];
    }

    public Object getValue(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + name + " in the result");
        }
        return rows.get(position)[index];
    }

    private int indexOf(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (name.equalsIgnoreCase(columns.get(i).getColumnAlias())) {
                return i;
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            if (name.equalsIgnoreCase(columns.get(i).getTableAlias() + "." + columns.get(i).getColumnName())) {
                return i;
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            if (name.equalsIgnoreCase(columns.get(i).getColumnName())) {
                return i;
            }
        }
        return -1;
    }

    public int getInt(String name) {
        return ((Number) getValue(name)).intValue();
    }

    public String getAsString(String name) {
        Object value = getValue(name);
        return value == null ? null : value.toString();
    }

    public Long getAsLong(String name) {
        Object value = getValue(name);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public void close() {
        position = rows.size();
    }
}
