/* Stand-in for the framework's column reference: table (or alias), column, select alias, COUNT. */
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private boolean count;
    private boolean distinct;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        Column column = new Column(tableAlias, columnName);
        column.setColumnAlias(columnAlias);
        return column;
    }

    /** A new COUNT aggregate of this column; its value comes back as an Integer. */
    public Column count() {
        Column column = new Column(tableAlias, columnName);
        column.count = true;
        column.distinct = distinct;
        return column;
    }

    /** This column's distinct values: count() of it counts each value once. */
    public Column distinct() {
        Column column = new Column(tableAlias, columnName);
        column.distinct = true;
        return column;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public boolean isCount() {
        return count;
    }

    /** The column as SQL text, e.g. CustomGroup.RESOURCE_ID or COUNT(*). */
    public String toSql() {
        String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
        if (count) {
            return "COUNT(" + (distinct ? "DISTINCT " : "") + ("*".equals(columnName) ? "*" : name) + ")";
        }
        return name;
    }

    @Override
    public String toString() {
        return toSql();
    }
}
