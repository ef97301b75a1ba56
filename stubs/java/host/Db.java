/* Part of the host stand-in: plain JDBC calls on the database, every value a parameter. */
package host;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Db {

    public static List<Object[]> query(String sql, Object... params) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = RelationalAPI.prepare(connection, sql, Arrays.asList(params));
             ResultSet rs = statement.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = RelationalAPI.toJava(rs.getObject(i + 1), false);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The first column of the first row, or null. */
    public static Object value(String sql, Object... params) {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int update(String sql, Object... params) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = RelationalAPI.prepare(connection, sql, Arrays.asList(params))) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
