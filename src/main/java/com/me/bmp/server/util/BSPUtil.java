package com.me.bmp.server.util;

/** The module's shared helpers. */
public class BSPUtil {

    private static final BSPUtil INSTANCE = new BSPUtil();

    public static BSPUtil getInstance() {
        return INSTANCE;
    }

    /** The persistence handle the module reads and writes through. */
    public static com.adventnet.persistence.Persistence getPersistence() {
        return new com.adventnet.persistence.Persistence();
    }

    /** Runs one SQL statement, every value a parameter; the count of rows changed. */
    public static int executeUpdate(String sql, Object... params) throws com.adventnet.persistence.DataAccessException {
        try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw new com.adventnet.persistence.DataAccessException("Update failed: " + sql, e);
        }
    }
}
