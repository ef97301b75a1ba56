/*
 * Stand-in for the framework's persistence calls, on H2: reads rows into data objects and writes
 * their recorded changes by primary key. An insert that leaves the key unset gets the database's.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /** One row per selected table and result row; a table that a LEFT JOIN did not match adds none. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        WritableDataObject dataObject = new WritableDataObject();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            List<Column> columns = query.getSelectColumns();
            for (Object[] values : RelationalAPI.getInstance().readRows(query, columns, connection)) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    if (column.isCount() || column.getTableAlias() == null) {
                        continue;
                    }
                    String table = query instanceof SelectQueryImpl ? ((SelectQueryImpl) query).getTableName(column.getTableAlias()) : column.getTableAlias();
                    Row row = rows.computeIfAbsent(column.getTableAlias().toUpperCase(), a -> new Row(table));
                    row.set(column.getColumnName(), values[i]);
                }
                for (Row row : rows.values()) {
                    if (row.getColumns().stream().anyMatch(c -> row.get(c) != null)) {
                        dataObject.addReadRow(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + query, e);
        }
        return dataObject;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Inserts the added rows, updates the updated ones and deletes the deleted ones. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (Row row : dataObject.getAddedRows()) {
                insert(connection, row);
            }
            for (Row row : dataObject.getUpdatedRows()) {
                List<Object> params = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE ").append(row.getTableName()).append(" SET ");
                String separator = "";
                for (String column : row.getColumns()) {
                    sql.append(separator).append(column).append(" = ?");
                    params.add(row.get(column));
                    separator = ", ";
                }
                execute(connection, sql.append(keyCondition(row, params)).toString(), params);
            }
            for (Row row : dataObject.getDeletedRows()) {
                List<Object> params = new ArrayList<>();
                execute(connection, "DELETE FROM " + row.getTableName() + keyCondition(row, params), params);
            }
            dataObject.clearChanges();
        } catch (SQLException e) {
            throw new DataAccessException("Update failed: " + e.getMessage(), e);
        }
        return dataObject;
    }

    private static void insert(Connection connection, Row row) throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String column : row.getColumns()) {
            if (row.get(column) != null) {
                columns.add(column);
                params.add(row.get(column));
            }
        }
        List<String> keys = RelationalAPI.getInstance().getPrimaryKeyColumns(row.getTableName());
        String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        if (columns.isEmpty()) {
            sql = "INSERT INTO " + row.getTableName() + " DEFAULT VALUES";
        }
        boolean generated = keys.size() == 1 && row.get(keys.get(0)) == null;
        try (PreparedStatement statement = generated ? connection.prepareStatement(sql, keys.toArray(new String[0])) : connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            statement.executeUpdate();
            if (generated) {
                try (ResultSet rs = statement.getGeneratedKeys()) {
                    if (rs.next()) {
                        row.set(keys.get(0), rs.getObject(1));
                    }
                }
            }
        }
    }

    private static String keyCondition(Row row, List<Object> params) {
        StringBuilder sql = new StringBuilder(" WHERE ");
        String separator = "";
        for (String key : row.keyColumns()) {
            sql.append(separator).append(key).append(row.get(key) == null ? " IS NULL" : " = ?");
            if (row.get(key) != null) {
                params.add(row.get(key));
            }
            separator = " AND ";
        }
        return sql.toString();
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        run(query.toSql(params), params);
    }

    public static void delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        run("DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSql(params)), params);
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        run(query.toSql(params), params);
    }

    private static void run(String sql, List<Object> params) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            execute(connection, sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + sql, e);
        }
    }

    private static void execute(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = RelationalAPI.prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }
}
