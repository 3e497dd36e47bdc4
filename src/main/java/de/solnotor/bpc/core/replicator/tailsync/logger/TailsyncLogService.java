package de.solnotor.bpc.core.replicator.tailsync.logger;

/**
 * A service that keeps the log data of tail sync runs; the replication manager hands it the data
 * of each tail sync run.
 */
public interface TailsyncLogService {

    /**
     * Stores the data of one finished tail sync run.
     */
    void log(TailsyncLogData tailsyncLogData);
}
