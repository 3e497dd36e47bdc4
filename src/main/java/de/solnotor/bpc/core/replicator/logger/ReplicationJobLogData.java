package de.solnotor.bpc.core.replicator.logger;

import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationJobStats;

import java.util.Date;

/**
 * What is logged of one run of a replication job: the job, the queried time range and the
 * figures of the run.
 */
public class ReplicationJobLogData {

    private final String replicationJobId;
    private final String replicationJobName;
    private final String index;
    private Date queryFromDate;
    private Date queryToDate;
    private long jobCount;
    private Date runStartDate;
    private long runDurationInMillis;
    private int replicatedRecordCount;
    private String error;

    public ReplicationJobLogData(ReplicationJob replicationJob) {
        this.replicationJobId = replicationJob.getId();
        this.replicationJobName = replicationJob.getName();
        this.index = replicationJob.getTarget().getIndex();
    }

    public void setQueryFromDate(Date queryFromDate) {
        this.queryFromDate = queryFromDate;
    }

    public void setQueryToDate(Date queryToDate) {
        this.queryToDate = queryToDate;
    }

    /**
     * Takes the figures of the run that just stopped.
     */
    public void setValues(ReplicationJobStats stats) {
        this.jobCount = stats.getJobCount();
        this.runStartDate = stats.getLastRunStartDate();
        this.runDurationInMillis = stats.getLastRunDurationInMillis();
        this.replicatedRecordCount = stats.getLastRunRecordCount();
        Throwable lastOccurredException = stats.getLastOccurredException();
        this.error = lastOccurredException == null ? null : lastOccurredException.getMessage();
    }

    public String getReplicationJobId() {
        return this.replicationJobId;
    }

    public String getReplicationJobName() {
        return this.replicationJobName;
    }

    public String getIndex() {
        return this.index;
    }

    public Date getQueryFromDate() {
        return this.queryFromDate;
    }

    public Date getQueryToDate() {
        return this.queryToDate;
    }

    public long getJobCount() {
        return this.jobCount;
    }

    public Date getRunStartDate() {
        return this.runStartDate;
    }

    public long getRunDurationInMillis() {
        return this.runDurationInMillis;
    }

    public int getReplicatedRecordCount() {
        return this.replicatedRecordCount;
    }

    /**
     * @return the message of the error the run ended with, or null
     */
    public String getError() {
        return this.error;
    }
}
