package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Where a replication job reads: the data source, the table (or the name of a common table
 * expression), the last update column and the columns making up the record id.
 */
public class ReplicationSource {

    public static final String DATA_SOURCE_NAME_FIELD = "dataSourceName";
    public static final String TABLE_FIELD = "table";
    public static final String COMMON_TABLE_EXPRESSION_QUERY_FIELD = "commonTableExpressionQuery";
    public static final String LAST_UPDATE_COLUMN_FIELD = "lastUpdateColumn";
    public static final String LAST_UPDATE_COLUMN_TIME_ZONE_FIELD = "lastUpdateColumnTimeZone";
    public static final String DATE_FIELD_COLUMNS_TIME_ZONE_FIELD = "dateFieldColumnsTimeZone";
    public static final String ID_COLUMNS_FIELD = "idColumns";
    public static final String QUERY_TIMEOUT_IN_SECONDS_FIELD = "queryTimeoutInSeconds";

    private final String dataSourceName;
    private final String table;
    private final String commonTableExpressionQuery;
    private final String lastUpdateColumn;
    private final String lastUpdateColumnTimeZoneId;
    private final String dateFieldColumnsTimeZoneId;
    private final List<String> idColumns;
    private final int queryTimeoutInSeconds;

    public ReplicationSource(ModuleConfiguration jobConfig) {
        this.dataSourceName = jobConfig.getSettingValue(DATA_SOURCE_NAME_FIELD).asTrimmedString(null);
        this.table = jobConfig.getSettingValue(TABLE_FIELD).asTrimmedString(null);
        this.commonTableExpressionQuery = emptyToNull(jobConfig.getSettingValue(COMMON_TABLE_EXPRESSION_QUERY_FIELD).asTrimmedString(null));
        this.lastUpdateColumn = jobConfig.getSettingValue(LAST_UPDATE_COLUMN_FIELD).asTrimmedString(null);
        this.lastUpdateColumnTimeZoneId = emptyToNull(jobConfig.getSettingValue(LAST_UPDATE_COLUMN_TIME_ZONE_FIELD).asTrimmedString(null));
        this.dateFieldColumnsTimeZoneId = emptyToNull(jobConfig.getSettingValue(DATE_FIELD_COLUMNS_TIME_ZONE_FIELD).asTrimmedString(null));
        // A comma separated list, e.g. "ID" or "ORDER_ID,POSITION".
        this.idColumns = StringUtil.explode(jobConfig.getSettingValue(ID_COLUMNS_FIELD).asString(""), ",");
        this.queryTimeoutInSeconds = jobConfig.getSettingValue(QUERY_TIMEOUT_IN_SECONDS_FIELD).asInt(-1);
    }

    private static String emptyToNull(String value) {
        return StringUtil.isNullOrEmpty(value) ? null : value;
    }

    /**
     * @return a new calendar of the zone, or null without a zone
     */
    private static Calendar calendarOf(String timeZoneId) {
        return timeZoneId == null ? null : Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of(timeZoneId)));
    }

    public String getDataSourceName() {
        return this.dataSourceName;
    }

    public String getTable() {
        return this.table;
    }

    /**
     * @return the query of the common table expression named like the table, or null to read
     *         the table itself
     */
    public String getCommonTableExpressionQuery() {
        return this.commonTableExpressionQuery;
    }

    public String getLastUpdateColumn() {
        return this.lastUpdateColumn;
    }

    /**
     * @return the time zone the last update column is stored in, or null if the database knows it
     */
    public String getLastUpdateColumnTimeZoneId() {
        return this.lastUpdateColumnTimeZoneId;
    }

    /**
     * @return a calendar for reading and binding the last update column, or null
     */
    public Calendar getLastUpdateColumnTimeZoneCalendar() {
        return calendarOf(this.lastUpdateColumnTimeZoneId);
    }

    /**
     * @return a calendar for reading the other date columns, or null
     */
    public Calendar getDateFieldColumnsTimeZoneCalendar() {
        return calendarOf(this.dateFieldColumnsTimeZoneId);
    }

    public List<String> getIdColumns() {
        return this.idColumns;
    }

    /**
     * @return the query timeout, negative to keep the driver's
     */
    public int getQueryTimeoutInSeconds() {
        return this.queryTimeoutInSeconds;
    }

    @Override
    public String toString() {
        return "ReplicationSource{"
                + "dataSourceName=" + this.dataSourceName
                + ", table=" + this.table
                + ", commonTableExpressionQuery=" + this.commonTableExpressionQuery
                + ", lastUpdateColumn=" + this.lastUpdateColumn
                + ", lastUpdateColumnTimeZoneId=" + this.lastUpdateColumnTimeZoneId
                + ", dateFieldColumnsTimeZoneId=" + this.dateFieldColumnsTimeZoneId
                + ", idColumns=" + this.idColumns
                + ", queryTimeoutInSeconds=" + this.queryTimeoutInSeconds
                + '}';
    }
}
