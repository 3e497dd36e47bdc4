package de.solnotor.bpc.core.replicator.tailsync.logger;

import java.util.Date;

/**
 * What is logged of one tail sync run: the job, whether it was started by hand, the synced time
 * range, when it ran, how many records it synced and the error it ended with.
 */
public class TailsyncLogData {

    private final String replicationJobId;
    private final boolean manualStart;
    private final Date fromDate;
    private final Date toDate;
    /**
     * Set when the object is built, which is before the task's index check and copy.
     */
    private final Date startDate;
    /**
     * Null until finished() is called.
     */
    private Date endDate;
    private int syncedRecordCount;
    private String error;

    public TailsyncLogData(String replicationJobId, boolean manualStart, Date fromDate, Date toDate) {
        this.replicationJobId = replicationJobId;
        this.manualStart = manualStart;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.startDate = new Date();
    }

    /**
     * Records the end of the run.
     *
     * @param error the error the run ended with, or null
     */
    public void finished(int syncedRecordCount, Throwable error) {
        this.endDate = new Date();
        this.syncedRecordCount = syncedRecordCount;
        // Only the message is kept, so it can be null even when the run failed.
        this.error = error == null ? null : error.getMessage();
    }

    public String getReplicationJobId() {
        return this.replicationJobId;
    }

    public boolean isManualStart() {
        return this.manualStart;
    }

    public Date getFromDate() {
        return this.fromDate;
    }

    public Date getToDate() {
        return this.toDate;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public int getSyncedRecordCount() {
        return this.syncedRecordCount;
    }

    public String getError() {
        return this.error;
    }
}
