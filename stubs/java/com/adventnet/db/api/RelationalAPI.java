/*
 * Stand-in for the framework's database access, on H2. The database URL is the setting
 * bmp.db.url; by default a file database under server.home that a second process can open too.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final Map<String, List<String>> columnNames = new ConcurrentHashMap<>();
    private final Map<String, List<String>> primaryKeys = new ConcurrentHashMap<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public static String getURL() {
        String url = System.getProperty("bmp.db.url", "jdbc:h2:file:" + System.getProperty("server.home") + "/db/bmp;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1");
        return url.contains("NON_KEYWORDS") ? url : url + ";NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER";
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getURL(), "sa", "");
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        List<Column> columns = query.getSelectColumns();
        return new DataSet(columns, readRows(query, columns, connection));
    }

    /** Runs the query and reads every row, one value per selected column. */
    public List<Object[]> readRows(SelectQuery query, List<Column> columns, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = toJava(rs.getObject(i + 1), columns.get(i).isCount());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    public static Object toJava(Object value, boolean count) throws SQLException {
        if (value instanceof Clob) {
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        }
        if (count && value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value;
    }

    /** The table's column names, in table order. */
    public List<String> getColumnNames(String table) {
        return metadata(columnNames, table, false);
    }

    /** The table's primary key columns; empty when it has none. */
    public List<String> getPrimaryKeyColumns(String table) {
        return metadata(primaryKeys, table, true);
    }

    private List<String> metadata(Map<String, List<String>> cache, String table, boolean keys) {
        String name = table.toUpperCase();
        List<String> cached = cache.get(name);
        if (cached != null) {
            return cached;
        }
        List<String> names = new ArrayList<>();
        try (Connection connection = getConnection();
             ResultSet rs = keys ? connection.getMetaData().getPrimaryKeys(null, null, name) : connection.getMetaData().getColumns(null, null, name, null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the columns of " + table, e);
        }
        if (!names.isEmpty() || keys) {
            cache.put(name, names);
        }
        return names;
    }
}
