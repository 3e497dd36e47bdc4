package de.solnotor.bpc.core.replicator.logger;

/**
 * A service that keeps the log data of replication job runs; the replication manager hands it
 * the data of each run of a job with logging enabled.
 */
public interface ReplicationJobsLogService {

    void log(ReplicationJobLogData replicationJobLogData);
}
