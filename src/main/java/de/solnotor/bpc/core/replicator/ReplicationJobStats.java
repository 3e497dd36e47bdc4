package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The runtime figures of a replication job: whether a run is active, the number of runs since the
 * last reset, the last run's start, duration and record count, the last error and the first
 * record of the previous run for the endless loop check.
 */
public class ReplicationJobStats {

    /**
     * These two are volatile so they can be read and set without the lock. The other fields are
     * read and written only under this object's monitor.
     */
    private volatile boolean running;
    private volatile boolean firstRun = true;
    private long jobCount;
    private Date lastRunStartDate;
    private long lastRunDurationInMillis;
    private int lastRunRecordCount;
    private long totalRecordCount;
    private Throwable lastOccurredException;
    private String recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun;
    private Instant lastUpdateOfFirstReplicatedRecordOfPreviousReplicationJobRun;

    /**
     * Counts the run and records its start.
     */
    public synchronized void start() {
        this.running = true;
        // Runs are counted at the start, so a run that never reaches stop is counted too.
        this.jobCount++;
        this.lastRunStartDate = new Date();
    }

    public synchronized void stop(int replicatedRecordCount) {
        // This must run while lastRunStartDate is still this run's start. Without a prior start
        // the duration is 0.
        this.lastRunDurationInMillis = runningTimeInMillis();
        this.lastRunRecordCount = replicatedRecordCount;
        // The total is a long, so the sum of many int counts does not overflow.
        this.totalRecordCount += replicatedRecordCount;
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Forgets the runs so far, e.g. when the target index was created anew. A run in progress
     * stays running.
     */
    public synchronized void reset() {
        // running, lastRunStartDate and lastOccurredException are left untouched.
        this.firstRun = true;
        this.jobCount = 0;
        this.lastRunDurationInMillis = 0;
        this.lastRunRecordCount = 0;
        this.totalRecordCount = 0;
        this.recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun = null;
        this.lastUpdateOfFirstReplicatedRecordOfPreviousReplicationJobRun = null;
    }

    public boolean isFirstRun() {
        return this.firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public synchronized long getJobCount() {
        return this.jobCount;
    }

    public synchronized Date getLastRunStartDate() {
        return this.lastRunStartDate;
    }

    /**
     * @return the milliseconds since the start of the current or last run
     */
    public synchronized long runningTimeInMillis() {
        // This keeps growing after stop, for example 5000 when asked 5 s after the last start. The
        // finished run's length is in getLastRunDurationInMillis.
        return this.lastRunStartDate == null ? 0 : System.currentTimeMillis() - this.lastRunStartDate.getTime();
    }

    public synchronized long getLastRunDurationInMillis() {
        return this.lastRunDurationInMillis;
    }

    public synchronized int getLastRunRecordCount() {
        return this.lastRunRecordCount;
    }

    public synchronized long getTotalRecordCount() {
        return this.totalRecordCount;
    }

    public synchronized void keepAsLastOccurredException(Throwable throwable) {
        this.lastOccurredException = throwable;
    }

    public synchronized void resetLastOccurredException() {
        this.lastOccurredException = null;
    }

    public synchronized Throwable getLastOccurredException() {
        return this.lastOccurredException;
    }

    public synchronized boolean wasLastOccurredExceptionTheEndlessLoopDetectedException() {
        return this.lastOccurredException instanceof ReplicationJobException
                && ((ReplicationJobException) this.lastOccurredException).isErrorCode(CoreErrorCode.REPLICATION_JOB_ENDLESS_LOOP_DETECTED);
    }

    /**
     * Compares the first record of this run with the first record of the previous run and keeps
     * this one for the next comparison.
     *
     * @return whether the record and its last update time are the same as the previous run's
     */
    public synchronized boolean replicatesTheSameRecordAgain(String recordId, Instant lastUpdate) {
        // A null id or time never counts as a repeat. Instant.equals compares down to the
        // nanosecond.
        boolean same = recordId != null && recordId.equals(this.recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun)
                && lastUpdate != null && lastUpdate.equals(this.lastUpdateOfFirstReplicatedRecordOfPreviousReplicationJobRun);
        // The new values are kept even when they are null, so a run without a first record clears
        // the comparison for the next one.
        this.recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun = recordId;
        this.lastUpdateOfFirstReplicatedRecordOfPreviousReplicationJobRun = lastUpdate;
        return same;
    }

    public synchronized String getRecordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun() {
        return this.recordIdFromFirstReplicatedRecordOfPreviousReplicationJobRun;
    }

    /**
     * @return the figures as a map for the stats sent to the OpenSearch plugin
     */
    public synchronized Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("running", this.running);
        map.put("jobCount", this.jobCount);
        map.put("lastRunStartDate", this.lastRunStartDate == null ? null : this.lastRunStartDate.toInstant().toString());
        map.put("lastRunDurationInMillis", this.lastRunDurationInMillis);
        map.put("lastRunRecordCount", this.lastRunRecordCount);
        map.put("totalRecordCount", this.totalRecordCount);
        // Only the message is sent, or null when there has been no error.
        map.put("lastOccurredException", this.lastOccurredException == null ? null : this.lastOccurredException.getMessage());
        return map;
    }

    @Override
    public synchronized String toString() {
        return "ReplicationJobStats" + asMap();
    }
}
