package de.solnotor.bpc.core.replicator.shadowcopy;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The shadow copy of a replication job: on its cron pattern all records are copied into a new
 * index, which then takes over the alias of the target index, so documents of records deleted in
 * the database disappear. The regular runs pause meanwhile.
 */
public class ShadowCopy {

    public static final String ENABLED_FIELD = "shadowCopyEnabled";
    public static final String CRON_PATTERN_FIELD = "shadowCopyCronPattern";
    /**
     * Every day at 2 am.
     */
    public static final String DEFAULT_CRON_PATTERN = "0 0 2 * * ?";

    private final boolean enabled;
    private final String cronPattern;
    private volatile boolean running;

    public ShadowCopy(ModuleConfiguration jobConfig) {
        this.enabled = jobConfig.getSettingValue(ENABLED_FIELD).asBoolean(false);
        this.cronPattern = jobConfig.getSettingValue(CRON_PATTERN_FIELD).asTrimmedString(DEFAULT_CRON_PATTERN);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return the Quartz cron expression of the copies
     */
    public String getCronPattern() {
        return this.cronPattern;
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
        return "ShadowCopy{enabled=" + this.enabled + ", cronPattern=" + this.cronPattern + '}';
    }
}
