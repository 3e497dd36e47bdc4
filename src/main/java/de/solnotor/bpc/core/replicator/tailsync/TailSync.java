package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The tail sync of a replication job: on its cron pattern (or when started by hand) the records
 * last updated in the given number of minutes before now are replicated again, which catches
 * records committed after the regular run had passed their last update time.
 */
public class TailSync {

    public static final String ENABLED_FIELD = "tailSyncEnabled";
    public static final String CRON_PATTERN_FIELD = "tailSyncCronPattern";
    public static final String TIME_RANGE_IN_MINUTES_FIELD = "tailSyncTimeRangeInMinutes";
    /**
     * Every hour.
     */
    public static final String DEFAULT_CRON_PATTERN = "0 0 * * * ?";
    /**
     * A run at 10:00 with the default covers the records updated from 09:00 to 10:00.
     */
    public static final int DEFAULT_TIME_RANGE_IN_MINUTES = 60;

    private final boolean enabled;
    private final String cronPattern;
    private final int timeRangeInMinutes;
    /**
     * Volatile because it is set by one task run and read by the next, which may run on another
     * Quartz thread.
     */
    private volatile boolean running;

    /**
     * Read once. Missing settings give a disabled tail sync, hourly, over 60 minutes; a changed
     * configuration needs a new instance.
     */
    public TailSync(ModuleConfiguration jobConfig) {
        this.enabled = jobConfig.getSettingValue(ENABLED_FIELD).asBoolean(false);
        this.cronPattern = jobConfig.getSettingValue(CRON_PATTERN_FIELD).asTrimmedString(DEFAULT_CRON_PATTERN);
        this.timeRangeInMinutes = jobConfig.getSettingValue(TIME_RANGE_IN_MINUTES_FIELD).asInt(DEFAULT_TIME_RANGE_IN_MINUTES);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return the Quartz cron expression of the tail syncs
     */
    public String getCronPattern() {
        return this.cronPattern;
    }

    public int getTimeRangeInMinutes() {
        return this.timeRangeInMinutes;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void started() {
        this.running = true;
    }

    public void stopped() {
        this.running = false;
    }

    @Override
    public String toString() {
        return "TailSync{enabled=" + this.enabled + ", cronPattern=" + this.cronPattern + ", timeRangeInMinutes=" + this.timeRangeInMinutes + '}';
    }
}
