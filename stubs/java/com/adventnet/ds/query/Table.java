/* Stand-in for the framework's table reference: a table name, equal by name. */
package com.adventnet.ds.query;

public class Table {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableName.equalsIgnoreCase(tableName);
    }

    @Override
    public int hashCode() {
        return tableName.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return tableName;
    }
}
