package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * The consistency check of a replication job: its settings (enabled, every how many runs) and its
 * state (running, counts, last result).
 */
public class ConsistencyCheck {

    public static final String ENABLED_FIELD = "consistencyCheckEnabled";
    public static final String FREQUENCY_FIELD = "consistencyCheckFrequency";
    public static final int DEFAULT_FREQUENCY = 10;

    private final boolean enabled;
    private final int consistencyCheckFrequency;
    private volatile boolean running;
    private int runCount;
    private int errorCount;
    private ConsistencyCheckResult lastRunResult;

    public ConsistencyCheck(ModuleConfiguration jobConfig) {
        this.enabled = jobConfig.getSettingValue(ENABLED_FIELD).asBoolean(false);
        this.consistencyCheckFrequency = jobConfig.getSettingValue(FREQUENCY_FIELD).asInt(DEFAULT_FREQUENCY);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return after how many replication runs a check runs
     */
    public int getConsistencyCheckFrequency() {
        return this.consistencyCheckFrequency;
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

    public synchronized void increaseRunCount() {
        this.runCount++;
    }

    public synchronized int getRunCount() {
        return this.runCount;
    }

    public synchronized void increaseErrorCount() {
        this.errorCount++;
    }

    public synchronized int getErrorCount() {
        return this.errorCount;
    }

    public synchronized void setLastRunResult(ConsistencyCheckResult lastRunResult) {
        this.lastRunResult = lastRunResult;
    }

    public synchronized ConsistencyCheckResult getLastRunResult() {
        return this.lastRunResult;
    }

    @Override
    public String toString() {
        return "ConsistencyCheck{enabled=" + this.enabled + ", consistencyCheckFrequency=" + this.consistencyCheckFrequency + '}';
    }
}
