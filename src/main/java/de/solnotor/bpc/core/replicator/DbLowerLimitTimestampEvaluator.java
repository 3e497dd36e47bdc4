/*
 * Runs a single MIN query against the replication source to find where the next records begin,
 * binding and reading timestamps in the column's zone when a calendar is given.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Finds where the next records after a point in time start.
 */
public final class DbLowerLimitTimestampEvaluator {

    private DbLowerLimitTimestampEvaluator() {
    }

    /**
     * @return a timestamp one millisecond before the oldest last update after startFromTimestamp,
     *         so a query for "last update &gt; result" includes that record; null if there is none
     */
    public static Timestamp getLowerLimitTimestamp(Connection connection, int queryTimeoutInSeconds, String commonTableExpressionQuery,
            String table, String lastUpdateColumn, Calendar lastUpdateColumnCalendar, Timestamp startFromTimestamp) throws SQLException {
        // The table and column names go in through placeholders, the start time is bound as
        // parameter 1, and a configured common table expression is put in front under the table
        // name.
        String query = new DbQueryBuilder(DatabaseProduct.getIdentifier(connection))
                .withCommonTableExpressionQuery(table, commonTableExpressionQuery)
                .withQuery("SELECT MIN($LASTUPDATE_COLUMN) FROM $TABLE WHERE $LASTUPDATE_COLUMN > ?")
                .withPlaceHolders(MapUtil.mapOf("$TABLE", table, "$LASTUPDATE_COLUMN", lastUpdateColumn))
                .build();
        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            // A negative timeout leaves the driver default; zero is passed on, which JDBC treats
            // as no limit.
            if (queryTimeoutInSeconds >= 0) {
                preparedStatement.setQueryTimeout(queryTimeoutInSeconds);
            }
            // The same calendar must be used here and when reading the result, so both sides of
            // the comparison are in one zone.
            if (lastUpdateColumnCalendar != null) {
                preparedStatement.setTimestamp(1, startFromTimestamp, lastUpdateColumnCalendar);
            } else {
                preparedStatement.setTimestamp(1, startFromTimestamp);
            }
            try (ResultSet rs = preparedStatement.executeQuery()) {
                // An aggregate without GROUP BY still returns one row, holding NULL when nothing
                // matches; the null check below turns that into null.
                if (!rs.next()) {
                    return null;
                }
                Timestamp oldest = lastUpdateColumnCalendar != null ? rs.getTimestamp(1, lastUpdateColumnCalendar) : rs.getTimestamp(1);
                // Example: an oldest update of 10:00:00.500 gives 10:00:00.499.
                return oldest == null ? null : new Timestamp(oldest.getTime() - 1);
            }
        }
    }
}
