package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the replication jobs of the {@link ReplicationModule} that the OpenSearch plugin assigns
 * to this server.
 */
public interface ReplicationManager {

    /**
     * Called once the replication module is loaded; starts the jobs whose start was requested
     * before.
     */
    void initialize(ReplicationModule replicationModule);

    /**
     * Called from ReplicationModule.destroy before the job instances are destroyed.
     */
    void stopAllReplicationJobs();

    /**
     * ReplicationModule calls this for deleted jobs and for stop actions without first checking
     * whether the job runs on this server.
     */
    void stopReplicationJob(String replicationJobId);

    /**
     * ReplicationModule treats an already started job as running and still acknowledges it as
     * started.
     */
    void startReplicationJob(String replicationJobId) throws ReplicationJobNotFoundException, ReplicationJobAlreadyStartedException;

    /**
     * @return the pool the replication jobs run on, null before initialization and after shutdown
     */
    ScheduledExecutorService getReplicationScheduler();

    /**
     * Called on every configuration after the first one, with the value of replicatorThreadCount.
     */
    void setReplicatorThreadCount(Integer threadCount);

    /**
     * @return the jobs started on this server
     */
    List<ReplicationJob> getJobs();

    /**
     * Runs the started job now, in the calling thread.
     */
    void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException;

    /**
     * Makes the started job replicate again from its configured start date.
     */
    void restartOfReplicationJob(String replicationJobId) throws OpenSearchRelatedException, ServiceNotFoundException;

    /**
     * Runs the tail sync of the started job now.
     */
    void manualStartOfTailsync(String replicationJobId);
}
