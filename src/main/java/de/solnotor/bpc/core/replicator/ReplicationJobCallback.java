package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * What a running {@link ReplicationJob} and its tasks need from the replication manager.
 */
public interface ReplicationJobCallback {

    OpenSearchService getOpenSearchService() throws ServiceNotFoundException;

    /**
     * @return a new connection of the job's data source; the caller closes it
     */
    Connection getDatabaseConnection(ReplicationJob replicationJob) throws ServiceNotFoundException, DataSourceNotFoundException, SQLException;

    LookupJoins getLookupJoins(ReplicationJob replicationJob);

    /**
     * The service is passed in, so the lookup uses the caller's instance.
     */
    Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws ServiceNotFoundException;

    /**
     * Called after a successful pass.
     *
     * @param replicationType "replication" for the regular run, "tailsync" for a tail sync
     */
    void onFinished(String replicationType, ReplicationJob replicationJob, PercolatorsProcessor percolatorsProcessor);

    void persistReplicationJobLogData(ReplicationJobLogData replicationJobLogData);

    /**
     * This is for tail sync passes. persistReplicationJobLogData takes the log data of the regular
     * run.
     */
    void logTailsyncData(TailsyncLogData tailsyncLogData);
}
