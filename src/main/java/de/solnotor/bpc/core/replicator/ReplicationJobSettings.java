/*
 * Holds the run settings of a replication job, each read once in the constructor from the module
 * configuration with a fallback default and kept in final fields. Most getters just return the
 * stored value. Two methods do more work: getReplicationStartDateAsDate parses the start date text
 * each time it is called, and isRecordToReplicate applies the organization filter to a single
 * result row.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * The run settings of a replication job, read from the settings of its module instance.
 */
public class ReplicationJobSettings {

    public static final String REPLICATION_START_DATE_FIELD = "replicationStartDate";
    public static final String BLOCK_DAY_RANGE_FIELD = "blockDayRange";
    public static final String BLOCK_SIZE_FIELD = "blockSize";
    public static final String SYNC_FILES_FIELD = "syncFiles";
    public static final String UNZIP_SYNCED_FILES_FIELD = "unzipSyncedFiles";
    public static final String RESTART_REPLICATION_WHERE_LEFT_OFF_FIELD = "restartReplicationWhereLeftOff";
    public static final String ADJUST_UPPER_DATE_LIMIT_IN_SECONDS_FIELD = "adjustUpperDateLimitInSeconds";
    public static final String VAM_ORGANIZATION_ID_FIELD = "vamOrganizationId";
    public static final String LOGGING_ENABLED_FIELD = "loggingEnabled";
    public static final String REPLICATION_DELAY_FIELD = "replicationDelay";
    public static final String REPLICATION_INTERVAL_FIELD = "replicationInterval";

    /**
     * These defaults are passed as fallbacks to the setting readers in the constructor; the start
     * date default is also used again in getReplicationStartDateAsDate when the stored value is
     * null or empty.
     */
    public static final String DEFAULT_REPLICATION_START_DATE = "1970-01-01";
    public static final int DEFAULT_BLOCK_DAY_RANGE = 7;
    public static final int DEFAULT_BLOCK_SIZE = 1000;
    public static final long DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS = 60;
    /**
     * The delay and the interval are both in seconds, as the getter comments state.
     */
    public static final long DEFAULT_REPLICATION_DELAY = 10;
    public static final long DEFAULT_REPLICATION_INTERVAL = 60;

    /**
     * Every field is final and is set only in the constructor, so a changed module configuration
     * takes effect only through a new instance.
     */
    private final String replicationStartDate;
    private final int blockDayRange;
    private final int blockSize;
    private final boolean syncFiles;
    private final boolean unzipSyncedFiles;
    private final boolean restartReplicationWhereLeftOff;
    private final long adjustUpperDateLimitInSeconds;
    private final String vamOrganizationId;
    private final boolean loggingEnabled;
    private final long replicationDelay;
    private final long replicationInterval;

    public ReplicationJobSettings(ModuleConfiguration jobConfig) {
        this.replicationStartDate = jobConfig.getSettingValue(REPLICATION_START_DATE_FIELD).asTrimmedString(DEFAULT_REPLICATION_START_DATE);
        this.blockDayRange = jobConfig.getSettingValue(BLOCK_DAY_RANGE_FIELD).asInt(DEFAULT_BLOCK_DAY_RANGE);
        this.blockSize = jobConfig.getSettingValue(BLOCK_SIZE_FIELD).asInt(DEFAULT_BLOCK_SIZE);
        this.syncFiles = jobConfig.getSettingValue(SYNC_FILES_FIELD).asBoolean(false);
        this.unzipSyncedFiles = jobConfig.getSettingValue(UNZIP_SYNCED_FILES_FIELD).asBoolean(false);
        // This is the only boolean setting that defaults to true; the other boolean settings
        // default to false.
        this.restartReplicationWhereLeftOff = jobConfig.getSettingValue(RESTART_REPLICATION_WHERE_LEFT_OFF_FIELD).asBoolean(true);
        this.adjustUpperDateLimitInSeconds = jobConfig.getSettingValue(ADJUST_UPPER_DATE_LIMIT_IN_SECONDS_FIELD).asLong(DEFAULT_ADJUST_UPPER_DATE_LIMIT_IN_SECONDS);
        // A blank or missing organization is stored as null, and null is what turns the
        // organization filter off in isRecordToReplicate.
        String vamOrganization = jobConfig.getSettingValue(VAM_ORGANIZATION_ID_FIELD).asTrimmedString(null);
        this.vamOrganizationId = StringUtil.isNullOrEmpty(vamOrganization) ? null : vamOrganization;
        this.loggingEnabled = jobConfig.getSettingValue(LOGGING_ENABLED_FIELD).asBoolean(false);
        this.replicationDelay = jobConfig.getSettingValue(REPLICATION_DELAY_FIELD).asLong(DEFAULT_REPLICATION_DELAY);
        this.replicationInterval = jobConfig.getSettingValue(REPLICATION_INTERVAL_FIELD).asLong(DEFAULT_REPLICATION_INTERVAL);
    }

    /**
     * The start date setting is a date ("2024-01-31", midnight), a local date and time
     * ("2024-01-31T12:00:00"), both in the time zone of the JVM, or a date and time with offset
     * ("2024-01-31T12:00:00+01:00").
     */
    public Date getReplicationStartDateAsDate() {
        // The null-or-empty check ensures that the parsers below never receive an empty string.
        String value = StringUtil.isNullOrEmpty(this.replicationStartDate) ? DEFAULT_REPLICATION_START_DATE : this.replicationStartDate;
        // Only a plain date is exactly ten characters long; for example, "2024-01-31" becomes
        // midnight of that day in the JVM's time zone, while every date-time form is longer and
        // falls through to the parsing below.
        if (value.length() == 10) {
            return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        // Parsing with an offset is tried first, so "2024-01-31T12:00:00+01:00" gives 11:00 UTC.
        try {
            return Date.from(OffsetDateTime.parse(value).toInstant());
        } catch (RuntimeException ex) {
            return Date.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant());
        }
    }

    public int getBlockDayRange() {
        return this.blockDayRange;
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    public boolean isSyncFiles() {
        return this.syncFiles;
    }

    public boolean isUnzipSyncedFiles() {
        return this.unzipSyncedFiles;
    }

    public boolean isRestartReplicationWhereLeftOff() {
        return this.restartReplicationWhereLeftOff;
    }

    public long getAdjustUpperDateLimitInSeconds() {
        return this.adjustUpperDateLimitInSeconds;
    }

    /**
     * @return the organization whose records alone are replicated, or null to replicate all
     */
    public String getVamOrganizationId() {
        return this.vamOrganizationId;
    }

    /**
     * The same rule as the regular run's: with a VAM organization, only the records of that
     * organization ("ORGANIZATIONID") that are not deleted ("DELETED" = "0") are replicated.
     */
    public boolean isRecordToReplicate(ResultSet rs) throws SQLException {
        // When no organization is set, the check short-circuits and no columns are read. When one
        // is set, the row must contain DELETED and ORGANIZATIONID. A null DELETED fails the "0"
        // test, so a row with DELETED "1" or null is skipped even if its organization matches.
        return this.vamOrganizationId == null
                || ("0".equals(rs.getString("DELETED")) && this.vamOrganizationId.equals(rs.getString("ORGANIZATIONID")));
    }

    public boolean isLoggingEnabled() {
        return this.loggingEnabled;
    }

    /**
     * @return the seconds before the first run
     */
    public long getReplicationDelay() {
        return this.replicationDelay;
    }

    /**
     * @return the seconds between the end of a run and the start of the next
     */
    public long getReplicationInterval() {
        return this.replicationInterval;
    }

    @Override
    public String toString() {
        // The start date appears here as the stored text, not in its parsed form.
        return "ReplicationJobSettings{"
                + "replicationStartDate=" + this.replicationStartDate
                + ", blockDayRange=" + this.blockDayRange
                + ", blockSize=" + this.blockSize
                + ", syncFiles=" + this.syncFiles
                + ", unzipSyncedFiles=" + this.unzipSyncedFiles
                + ", restartReplicationWhereLeftOff=" + this.restartReplicationWhereLeftOff
                + ", adjustUpperDateLimitInSeconds=" + this.adjustUpperDateLimitInSeconds
                + ", vamOrganizationId=" + this.vamOrganizationId
                + ", loggingEnabled=" + this.loggingEnabled
                + ", replicationDelay=" + this.replicationDelay
                + ", replicationInterval=" + this.replicationInterval
                + '}';
    }
}
