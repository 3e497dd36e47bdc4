/*
 * Runs a prepared statement on a connection supplied by the caller, binding every value as a
 * string to the placeholders in order. It returns the first column, whole rows or the update
 * count. The connection stays open; only statements and result sets are closed here.
 */
package de.solnotor.bpc.core.auth.jaas.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the configured statements of the JDBC backing engine. The values are bound as statement
 * parameters in the order given.
 */
public final class JDBCUtils {

    private JDBCUtils() {
    }

    /**
     * @return the first column of every row
     */
    public static List<String> rawSelect(Connection connection, String query, String... params) throws SQLException {
        List<String> result = new ArrayList<>();
        // Both resources close in reverse order when the block ends, also when reading a row
        // throws.
        try (PreparedStatement statement = prepare(connection, query, params);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // A SQL NULL in the first column is added to the list as null.
                result.add(resultSet.getString(1));
            }
        }
        return result;
    }

    /**
     * @return every row as a map from the upper-case column label to the value
     */
    public static List<Map<String, String>> rawRecordSelect(Connection connection, String query, String... params) throws SQLException {
        List<Map<String, String>> result = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, query, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> record = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Labels are upper-cased with Locale.ROOT so keys such as EMAIL don't depend
                    // on the default locale; when two columns share a label, the later one wins.
                    record.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getString(i));
                }
                result.add(record);
            }
        }
        return result;
    }

    /**
     * @return the number of rows changed
     */
    public static int rawUpdate(Connection connection, String query, String... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, query, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String query, String... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        try {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] fills the first placeholder and
                // params[1] the second.
                statement.setString(i + 1, params[i]);
            }
            return statement;
        } catch (SQLException ex) {
            // The statement is not yet inside the caller's try-with-resources block, so it is
            // closed here before the error is rethrown.
            statement.close();
            throw ex;
        }
    }
}
