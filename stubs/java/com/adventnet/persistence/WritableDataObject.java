/* Stand-in for the framework's data object: rows by table (names case-insensitive), changes recorded. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final List<Row> added = new ArrayList<>();
    private final List<Row> updated = new ArrayList<>();
    private final List<Row> deleted = new ArrayList<>();

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName.toUpperCase(), new ArrayList<>());
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return rows(tableName).stream().filter(row -> criteria == null || criteria.matches(row)).collect(Collectors.toList()).iterator();
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public List<String> getTableNames() {
        return tables.values().stream().filter(rows -> !rows.isEmpty()).map(rows -> rows.get(0).getTableName()).collect(Collectors.toList());
    }

    private static boolean holds(List<Row> rows, Row row) {
        return rows.stream().anyMatch(r -> r == row);
    }

    @Override
    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName().toUpperCase(), t -> new ArrayList<>()).add(row);
        added.add(row);
    }

    /** Adds a row read from the database, with no change recorded; a row already held is kept. */
    public void addReadRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName().toUpperCase(), t -> new ArrayList<>());
        if (rows.stream().noneMatch(r -> r.sameAs(row))) {
            rows.add(row);
        }
    }

    @Override
    public void updateRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName().toUpperCase(), t -> new ArrayList<>());
        if (!holds(rows, row)) {
            rows.removeIf(r -> r.sameAs(row));
            rows.add(row);
        }
        if (!holds(added, row) && !holds(updated, row)) {
            updated.add(row);
        }
    }

    @Override
    public void deleteRow(Row row) {
        List<Row> rows = rows(row.getTableName());
        rows.removeIf(r -> r.sameAs(row));
        updated.removeIf(r -> r.sameAs(row));
        if (!added.removeIf(r -> r.sameAs(row))) {
            deleted.add(row);
        }
    }

    @Override
    public void merge(DataObject dataObject) {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> rows : other.tables.values()) {
            for (Row row : rows) {
                if (holds(other.added, row)) {
                    addRow(row);
                } else if (holds(other.updated, row)) {
                    updateRow(row);
                } else {
                    addReadRow(row);
                }
            }
        }
        deleted.addAll(other.deleted);
    }

    @Override
    public List<Row> getAddedRows() {
        return added;
    }

    @Override
    public List<Row> getUpdatedRows() {
        return updated;
    }

    @Override
    public List<Row> getDeletedRows() {
        return deleted;
    }

    @Override
    public void clearChanges() {
        added.clear();
        updated.clear();
        deleted.clear();
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
