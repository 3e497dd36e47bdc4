/*
 * Coordinates the lifecycle of replication jobs on this server: starting, stopping, and queuing
 * start requests that arrive before initialization. Each started job is run periodically on a
 * ScheduledThreadPoolExecutor. When enabled, a job also gets Quartz cron tasks for shadow copy and
 * tail sync. The jobs map, the replicationJobHandles map, isInitialized and the pre-init queue are
 * shared state, and most methods touch them only under REPLICATION_JOBS_LOCK. initialize must run
 * before any job really starts; earlier start requests are only remembered. Running jobs call back
 * through onFinished, which hands percolator notification to a three-thread pool and consistency
 * checks to a single-thread pool; jobs also fetch services, connections and log sinks through the
 * OSGi-tracked services held here.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.Percolator;
import de.solnotor.bpc.api.PercolatorsManager;
import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckResult;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckTask;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobLogData;
import de.solnotor.bpc.core.replicator.logger.ReplicationJobsLogService;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopy;
import de.solnotor.bpc.core.replicator.shadowcopy.ShadowCopyTask;
import de.solnotor.bpc.core.replicator.tailsync.TailSyncTask;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogData;
import de.solnotor.bpc.core.replicator.tailsync.logger.TailsyncLogService;
import de.solnotor.bpc.core.service.QuartzSchedulerService;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Plays three roles: the manager API used to control jobs, the ReplicationJobCallback handed to
 * every started job and tail sync task, and a BpcService whose shutdownService tears everything
 * down.
 */
public class ReplicationManagerImpl implements ReplicationManager, ReplicationJobCallback, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationManagerImpl.class);

    private final BundleContext bundleContext;
    private ReplicationModule replicationModule;

    /**
     * Started jobs keyed by job ID; an entry is added in _startReplicationJob and removed in
     * _stopReplicationJob, together with the matching entry in replicationJobHandles.
     */
    private final Map<String, ReplicationJob> jobs;
    /**
     * The periodic scheduling handle of each started job, under the same ID as in jobs; cancelling
     * it stops further runs on the replication executor.
     */
    private final Map<String, ScheduledFuture<?>> replicationJobHandles;
    /**
     * Null until initialize creates it and again after shutdownService, so getReplicationScheduler
     * can return null outside that window.
     */
    private ScheduledThreadPoolExecutor executorService;

    /**
     * Percolator notification from onFinished runs here, so a replication thread does not wait for
     * OpenSearch or client notification.
     */
    private final ExecutorService percolatorsExecutorService;
    /**
     * A single thread, so at most one consistency check runs at a time across all jobs; further
     * checks wait in this pool's queue.
     */
    private final ExecutorService consistencyCheckExecutorService;

    /**
     * Each dependency is looked up through a tracker on every use rather than held directly, so a
     * service that comes or goes at runtime is picked up on the next call.
     */
    private final BpcServicesTracker<PercolatorsManager> percolatorsManagerTracker;
    private final BpcServicesTracker<DatabaseManager> databaseManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<ReplicationJobsLogService> replicationJobsLogServiceTracker;
    private final BpcServicesTracker<TailsyncLogService> tailsyncLogServiceTracker;
    private final BpcServicesTracker<QuartzSchedulerService> quartzSchedulerServiceTracker;

    /**
     * Guards jobs, replicationJobHandles, isInitialized and queuedReplicationJobsBeforeInit; it is
     * static, so it is shared by every instance of this class.
     */
    private static final Object REPLICATION_JOBS_LOCK = new Object();

    /**
     * While false, start and stop requests only edit the pending queue instead of touching
     * executors or Quartz.
     */
    private boolean isInitialized = false;
    /**
     * A set, so repeated start requests for one ID before initialization lead to a single start
     * later.
     */
    private final HashSet<String> queuedReplicationJobsBeforeInit = new HashSet<>();

    public ReplicationManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        this.percolatorsManagerTracker = new BpcServicesTracker<>(bundleContext, PercolatorsManager.class);
        this.databaseManagerTracker = new BpcServicesTracker<>(bundleContext, DatabaseManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.replicationJobsLogServiceTracker = new BpcServicesTracker<>(bundleContext, ReplicationJobsLogService.class);
        this.tailsyncLogServiceTracker = new BpcServicesTracker<>(bundleContext, TailsyncLogService.class);
        this.quartzSchedulerServiceTracker = new BpcServicesTracker<>(bundleContext, QuartzSchedulerService.class);

        // Both pools are created eagerly here, unlike the replication executor, whose size is only
        // known once the module is given to initialize.
        this.percolatorsExecutorService = Executors.newFixedThreadPool(3, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-percolators"));
        this.consistencyCheckExecutorService = Executors.newFixedThreadPool(1, new ThreadFactoryWithNamePrefix("bpc-core-replication-done-consistencycheck"));

        this.jobs = new HashMap<>();
        this.replicationJobHandles = new HashMap<>();
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void initialize(ReplicationModule replicationModule) {
        LOGGER.info("initialize replicationModule={}", replicationModule);
        // Setting the flag and the module under the lock means a concurrent startReplicationJob
        // either queues its ID before this block or sees a fully initialized manager after it.
        synchronized (REPLICATION_JOBS_LOCK) {
            this.isInitialized = true;
            this.replicationModule = replicationModule;

            // A second initialize keeps the existing executor and its thread count;
            // setReplicatorThreadCount is the way to resize it.
            if (this.executorService == null) {
                this.executorService = new ScheduledThreadPoolExecutor(replicationModule.getReplicatorThreadCount(), new ThreadFactoryWithNamePrefix("bpc-core-replication"));
                // Cancelled jobs are removed from the executor's queue right away instead of
                // lingering until their delay expires, and after shutdown no pending delayed run
                // is executed.
                this.executorService.setRemoveOnCancelPolicy(true);
                this.executorService.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            }

            // Runs inside the lock, after the executor exists, because queued starts schedule on
            // it.
            startQueuedReplicationJobs();
        }
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Jobs are stopped first, while the executor still exists, so their handles are cancelled
        // and their Quartz tasks deleted one by one before the pool itself is shut down.
        stopAllReplicationJobs();

        if (this.executorService != null) {
            try {
                // shutdownNow interrupts runs in progress and drops queued ones; the finally
                // clears the field even if that call throws.
                this.executorService.shutdownNow();
            } finally {
                this.executorService = null;
            }
        }

        // Deleting whole groups also removes tail sync and shadow copy tasks that the per-job
        // deletes in _stopReplicationJob left behind or failed to remove. Each group is deleted in
        // its own try, so a failure on one does not skip the other.
        try {
            this.quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup("tail_sync");
        } catch (Exception ex) {
            LOGGER.error("Error deleting the scheduled tail sync tasks.", ex);
        }
        try {
            this.quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup("shadow_copy");
        } catch (Exception ex) {
            LOGGER.error("Error deleting the scheduled shadow copy tasks.", ex);
        }

        // The Quartz group deletions above go through quartzSchedulerServiceTracker, so they are
        // placed before this call.
        BpcServicesTracker.stopAll(this);

        // Pending percolator and consistency work is abandoned here; shutdownNow interrupts any
        // task that is running.
        if (this.percolatorsExecutorService != null) {
            this.percolatorsExecutorService.shutdownNow();
        }
        if (this.consistencyCheckExecutorService != null) {
            this.consistencyCheckExecutorService.shutdownNow();
        }

        this.replicationModule = null;
    }

    @Override
    public void stopAllReplicationJobs() {
        LOGGER.info("stopAllReplicationJobs");
        synchronized (REPLICATION_JOBS_LOCK) {
            // Before initialization nothing is scheduled yet, so stopping everything means
            // forgetting every queued start request.
            if (!this.isInitialized) {
                this.queuedReplicationJobsBeforeInit.clear();
                return;
            }
            // Iterates over a copy because _stopReplicationJob removes entries from jobs, which
            // would otherwise break the iteration with a ConcurrentModificationException.
            Set<String> replicationJobIDs = new HashSet<>(jobs.keySet());
            for (String replicationJobID : replicationJobIDs) {
                _stopReplicationJob(replicationJobID);
            }
            // _stopReplicationJob removes both entries in finally blocks, so both maps are
            // expected to be empty here; anything left is logged and then cleared anyway.
            if (!this.jobs.isEmpty() || !this.replicationJobHandles.isEmpty()) {
                LOGGER.error("BPC developers, there is a bug/problem in the replication ReplicationManagerImpl.stop() method.");
                LOGGER.error("- jobs.......................: {}", this.jobs.size());
                LOGGER.error("- replicationJobHandles......: {}", this.replicationJobHandles.size());
            }

            this.jobs.clear();
            this.replicationJobHandles.clear();
        }
    }

    @Override
    public void stopReplicationJob(String replicationJobId) {
        LOGGER.info("stopReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");
        synchronized (REPLICATION_JOBS_LOCK) {
            // Before initialization a stop only cancels a pending start; if the ID was never
            // queued, nothing happens.
            if (!this.isInitialized) {
                this.queuedReplicationJobsBeforeInit.remove(replicationJobId);
                return;
            }
            _stopReplicationJob(replicationJobId);
        }
    }

    private void startQueuedReplicationJobs() {
        synchronized (REPLICATION_JOBS_LOCK) {
            if (this.queuedReplicationJobsBeforeInit.isEmpty()) {
                return;
            }

            LOGGER.info("Starting replication jobs that have been queued before initialization.");

            // Java monitors are reentrant, so the nested lock in startReplicationJob does not
            // block this thread. Because isInitialized is already true, startReplicationJob never
            // adds to the set being iterated. A failing ID is logged and audited, and the loop
            // moves on to the remaining IDs.
            for (String replicationJobId : this.queuedReplicationJobsBeforeInit) {
                try {
                    startReplicationJob(replicationJobId);
                } catch (Exception ex) {
                    LOGGER.error("Failed to process a start replication job event.", ex);
                    SystemAuditLog.error("ReplicationJobsOrchestration", "Failed to process a start replication job event.", null, ex.getMessage());
                }
            }
            // The queue is cleared only after every ID was tried, failed ones included, so no ID
            // is retried on a later initialize.
            this.queuedReplicationJobsBeforeInit.clear();
        }
    }

    /**
     * Must be called with REPLICATION_JOBS_LOCK held. Each of the four cleanup steps has its own
     * error handling, so a failure in one still lets the others run.
     */
    private void _stopReplicationJob(String replicationJobId) {
        LOGGER.info("_stopReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        if (this.replicationJobHandles.containsKey(replicationJobId)) {
            try {
                ScheduledFuture<?> replicationJobHandle = this.replicationJobHandles.get(replicationJobId);
                // cancel(true) interrupts a run in progress; a false result means the task had
                // already completed or been cancelled.
                if (replicationJobHandle.cancel(true)) {
                    LOGGER.info("Running ReplicationJob '{}' canceled", replicationJobId);
                } else {
                    LOGGER.warn("Could not cancel the running ReplicationJob '{}'", replicationJobId);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to cancel the scheduled ReplicationJob '{}'.", replicationJobId, ex);
            } finally {
                // The handle is dropped even when cancel threw, so a failed cancel does not leave
                // a stale entry that would block later cleanup.
                this.replicationJobHandles.remove(replicationJobId);
            }
        }

        // destroy runs after the handle is cancelled, so no new periodic run starts on a job that
        // is being torn down.
        if (this.jobs.containsKey(replicationJobId)) {
            try {
                ReplicationJob replicationJobToStop = this.jobs.get(replicationJobId);
                replicationJobToStop.destroy();
            } catch (Exception ex) {
                LOGGER.error("Failed to destroy the ReplicationJob '{}'.", replicationJobId, ex);
            } finally {
                // Removing the entry in finally keeps jobs and replicationJobHandles in step and
                // lets the same ID be started again later.
                this.jobs.remove(replicationJobId);
            }
        }

        // The Quartz deletes run even when the ID was not in either map, so they also clear tasks
        // of jobs this manager no longer tracks. They use the same ID and group names that
        // scheduleTailSyncTask and scheduleShadowCopyTask register with.
        try {
            this.quartzSchedulerServiceTracker.getService().deleteJob(replicationJobId, "tail_sync");
        } catch (Exception ex) {
            LOGGER.error("Failed to un-schedule the tail sync task of the ReplicationJob '{}'.", replicationJobId, ex);
        }
        try {
            this.quartzSchedulerServiceTracker.getService().deleteJob(replicationJobId, "shadow_copy");
        } catch (Exception ex) {
            LOGGER.error("Failed to un-schedule the shadow copy task of the ReplicationJob '{}'.", replicationJobId, ex);
        }
    }

    @Override
    public ScheduledExecutorService getReplicationScheduler() {
        return this.executorService;
    }

    @Override
    public void setReplicatorThreadCount(Integer threadCount) {
        LOGGER.info("setReplicatorThreadCount replicatorThreadCount={}", threadCount);
        // A null count, or a call before initialize or after shutdown, is ignored and not stored.
        // A negative count makes setCorePoolSize throw IllegalArgumentException.
        if (threadCount != null && this.executorService != null) {
            this.executorService.setCorePoolSize(threadCount);
        }
    }

    @Override
    public void startReplicationJob(String replicationJobId) throws ReplicationJobNotFoundException, ReplicationJobAlreadyStartedException {
        LOGGER.info("startReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        synchronized (REPLICATION_JOBS_LOCK) {
            // The ID is only remembered; startQueuedReplicationJobs starts it once initialize
            // runs, and in that case no exception is thrown to this caller.
            if (!this.isInitialized) {
                this.queuedReplicationJobsBeforeInit.add(replicationJobId);
                LOGGER.warn("Replication job with ID '{}' is queued, because the replication manager is not initialized yet.", replicationJobId);
                return;
            }

            // A started job must be stopped with stopReplicationJob before it can be started
            // again.
            if (this.jobs.containsKey(replicationJobId)) {
                LOGGER.warn("Failed to start the replication job with the ID '{}', because it is already started.", replicationJobId);
                throw new ReplicationJobAlreadyStartedException(replicationJobId);
            }

            // The job definition comes from the module; a null result is passed on and
            // _startReplicationJob then does nothing.
            ReplicationJob replicationJobToStart = this.replicationModule.getReplicationJob(replicationJobId);
            _startReplicationJob(replicationJobToStart);
        }
    }

    /**
     * Must be called with REPLICATION_JOBS_LOCK held and after initialize, because it schedules on
     * executorService.
     */
    private void _startReplicationJob(ReplicationJob job) {
        LOGGER.debug("_startReplicationJob job={}", job);
        if (job != null) {
            String replicationJobId = job.getId();
            // The callback is set before scheduling so the first run can already report to
            // onFinished and use the service lookups here.
            job.setCallback(this);

            this.jobs.put(replicationJobId, job);
            // The periodic task is registered even for a disabled job; only the Quartz tasks below
            // depend on isEnabled. With delay 10 and interval 60, the first run starts 10 seconds
            // from now; a run that ends at 75 seconds makes the next one start at 135, since the
            // interval counts from the end of each run.
            ScheduledFuture<?> replicationJobHandle = this.executorService.scheduleWithFixedDelay(job, job.getSettings().getReplicationDelay(), job.getSettings().getReplicationInterval(), TimeUnit.SECONDS);
            this.replicationJobHandles.put(replicationJobId, replicationJobHandle);

            // A scheduling failure is only logged, so the job keeps running on the executor
            // without its shadow copy task.
            if (job.isEnabled()) {
                if (job.getShadowCopy().isEnabled()) {
                    LOGGER.info("Scheduling shadow copy task for replication job: {}", job);
                    try {
                        scheduleShadowCopyTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the shadow copy task job.", ex);
                    }
                } else {
                    LOGGER.info("Skipping shadow copy task scheduling, it is disabled for replication job: {}", job);
                }
            } else {
                LOGGER.info("Skipping shadow copy task scheduling, the related replication job is disabled: {}", job);
            }

            // Handled independently of the shadow copy branch, so one task can be scheduled while
            // the other fails or is disabled.
            if (job.isEnabled()) {
                if (job.getTailSync().isEnabled()) {
                    LOGGER.info("Scheduling tail sync task for replication job: {}", job);
                    try {
                        scheduleTailSyncTask(job);
                    } catch (ServiceNotFoundException | SchedulerException ex) {
                        LOGGER.error("Failed to schedule the tail sync task job.", ex);
                    }
                } else {
                    LOGGER.info("Skipping tail sync scheduling, it is disabled for replication job: {}", job);
                }
            } else {
                LOGGER.info("Skipping tail sync task scheduling, the related replication job is disabled: {}", job);
            }
        }
    }

    private void scheduleShadowCopyTask(ReplicationJob replicationJob) throws ServiceNotFoundException, SchedulerException {
        LOGGER.debug("scheduleShadowCopyTask replicationJob=...");
        String replicationJobId = replicationJob.getId();

        JobDataMap jobDataMap = new JobDataMap();
        // Transient data is allowed so the live ReplicationJob object can be placed in the map and
        // the Quartz task acts on the same instance the executor runs.
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);
        // The job key is the replication job ID in group shadow_copy, which is what
        // _stopReplicationJob and shutdownService delete by.
        JobDetail shadowCopyTaskJob = JobBuilder.newJob(ShadowCopyTask.class)
                .withIdentity(JobKey.jobKey(replicationJobId, "shadow_copy"))
                .usingJobData(jobDataMap)
                .build();

        // The cron pattern comes from the job's shadow copy settings; the trigger uses the same ID
        // in the separate group shadow_copy_trigger.
        CronTrigger shadowCopyTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(replicationJobId, "shadow_copy_trigger"))
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getShadowCopy().getCronPattern()))
                .forJob(shadowCopyTaskJob)
                .build();

        // If a job with this key already exists, Quartz rejects the call with a
        // SchedulerException, which _startReplicationJob logs.
        this.quartzSchedulerServiceTracker.getService().scheduleJob(shadowCopyTaskJob, shadowCopyTaskJobTrigger);
    }

    private void scheduleTailSyncTask(ReplicationJob replicationJob) throws ServiceNotFoundException, SchedulerException {
        LOGGER.debug("scheduleTailSyncTask replicationJob=...");
        String replicationJobId = replicationJob.getId();

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        jobDataMap.put("replicationJob", replicationJob);
        // Unlike the shadow copy task, the tail sync task also receives this manager as its
        // callback.
        jobDataMap.put("callback", this);
        JobDetail tailSyncTaskJob = JobBuilder.newJob(TailSyncTask.class)
                .withIdentity(JobKey.jobKey(replicationJobId, "tail_sync"))
                .usingJobData(jobDataMap)
                .build();

        // withIdentity(name, group) builds the same kind of key as TriggerKey.triggerKey; the
        // group is tail_sync_trigger.
        CronTrigger tailSyncTaskJobTrigger = TriggerBuilder.newTrigger()
                .withIdentity(replicationJobId, "tail_sync_trigger")
                .withSchedule(CronScheduleBuilder.cronSchedule(replicationJob.getTailSync().getCronPattern()))
                .forJob(tailSyncTaskJob)
                .build();

        this.quartzSchedulerServiceTracker.getService().scheduleJob(tailSyncTaskJob, tailSyncTaskJobTrigger);
    }

    @Override
    public void onFinished(final String replicationType, final ReplicationJob replicationJob, final PercolatorsProcessor percolatorsProcessor) {
        LOGGER.info("onFinished replicationType={}, replicationJob={}, percolatorsProcessor={}", replicationType, replicationJob, percolatorsProcessor);

        // Percolator work is queued only when at least one percolator exists and the finished run
        // produced data for them.
        if (percolatorsProcessor.existSomePercolators() && percolatorsProcessor.hasData()) {
            // Exceptions are caught inside the task because the Future returned by submit is
            // discarded, so anything thrown here would otherwise be lost without a log line.
            Runnable percolatorsRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        PercolatorsManager percolatorsManager = percolatorsManagerTracker.getService(15L);
                        OpenSearchService oss = openSearchServiceTracker.getService(15L);
                        percolatorsManager.informClientsAboutReplicatedData(oss, replicationJob.getTarget().getIndex(), percolatorsProcessor);
                    } catch (ServiceNotFoundException ex) {
                        LOGGER.warn("Failed to process the collected percolators data due to missing service.", ex);
                    } catch (OpenSearchRelatedException ex) {
                        LOGGER.warn("Failed to process the collected percolators data due to a OpenSearch failure.", ex);
                    } catch (Exception ex) {
                        LOGGER.warn("Failed to process the collected percolators data due to an unexpected error.", ex);
                    }
                }
            };
            // Runs on the three-thread pool, so the reporting replication thread returns without
            // waiting for client notification.
            this.percolatorsExecutorService.submit(percolatorsRunnable);
        }

        // Consistency checks follow only the periodic replication runs, not other replication
        // types that report here.
        if ("replication".equals(replicationType)) {
            final ConsistencyCheck consistencyCheck = replicationJob.getConsistencyCheck();
            // Runs only every Nth job execution: with a frequency of 5, job counts 5, 10 and 15
            // qualify, while 6 or 7 do not. A check that is already running suppresses a new one.
            if (consistencyCheck.isEnabled() && !consistencyCheck.isRunning() && replicationJob.getStats().getJobCount() % consistencyCheck.getConsistencyCheckFrequency() == 0) {
                Runnable consistencyCheckRunnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            DatabaseManager databaseManager = databaseManagerTracker.getService(15L);
                            OpenSearchService oss = openSearchServiceTracker.getService(15L);

                            // A failing flush is ignored so the consistency check still runs
                            // against the index as it is.
                            try {
                                oss.flushIndices(replicationJob.getTarget().getIndex());
                            } catch (OpenSearchRelatedException ex) {
                                // Just ignore that.
                            }

                            try {
                                // started is called only after both services were found, and
                                // stopped in the finally block resets the running state even when
                                // the check throws. This keeps the isRunning test in onFinished
                                // from blocking all later checks.
                                consistencyCheck.started();
                                DataSource dataSource = databaseManager.getDataSource(replicationJob.getSource().getDataSourceName());

                                ConsistencyCheckTask consistencyCheckTask = new ConsistencyCheckTask(replicationJob.getId(), replicationJob.getSettings(),
                                        replicationJob.getSource(), replicationJob.getTarget(), dataSource, oss);

                                ConsistencyCheckResult consistencyCheckResult = consistencyCheckTask.process();

                                // On success the result is stored and the run count increases; on
                                // failure only the error count increases.
                                consistencyCheck.setLastRunResult(consistencyCheckResult);
                                consistencyCheck.increaseRunCount();
                                LOGGER.info("{}: Replication job result is consistent: {}", replicationJob.getId(), consistencyCheckResult.areSourceAndTargetConsistent());
                            } catch (Exception ex) {
                                LOGGER.error("Failed to perform the replication job consistency check.", ex);
                                consistencyCheck.increaseErrorCount();
                            } finally {
                                consistencyCheck.stopped();
                            }
                        } catch (ServiceNotFoundException ex) {
                            LOGGER.warn("Failed to perform the replication job consistency check due to missing service.", ex);
                        }
                    }
                };
                // Queued on the single-thread pool, so checks of different jobs run one after
                // another.
                this.consistencyCheckExecutorService.submit(consistencyCheckRunnable);
            }
        }
    }

    @Override
    public OpenSearchService getOpenSearchService() throws ServiceNotFoundException {
        LOGGER.debug("getOpenSearchService");
        return this.openSearchServiceTracker.getService();
    }

    @Override
    public Connection getDatabaseConnection(ReplicationJob replicationJob) throws ServiceNotFoundException, DataSourceNotFoundException, SQLException {
        LOGGER.debug("getDatabaseConnection replicationJob=...");
        // The source's data source name selects the pool. The returned connection belongs to the
        // caller, who must close it.
        String dataSourceName = replicationJob.getSource().getDataSourceName();
        DataSource dataSource = this.databaseManagerTracker.getService().getDataSource(dataSourceName);
        return dataSource.getConnection();
    }

    @Override
    public LookupJoins getLookupJoins(ReplicationJob replicationJob) {
        LOGGER.debug("getLookupJoins replicationJob=...");
        // Depends on replicationModule, which is set by initialize and cleared by shutdownService.
        return this.replicationModule.getLookupJoinsOfReplicationJob(replicationJob.getId());
    }

    @Override
    public Set<Percolator> getAllValidPercolatorsFromIndex(OpenSearchService oss, String index) throws ServiceNotFoundException {
        LOGGER.debug("getAllValidPercolatorsFromIndex oss=..., index={}", index);
        return this.percolatorsManagerTracker.getService().getAllValidPercolatorsFromIndex(oss, index);
    }

    @Override
    public void persistReplicationJobLogData(ReplicationJobLogData replicationJobLogData) {
        LOGGER.debug("persistReplicationJobLogData replicationJobsLogData=...");
        try {
            // Logging failures, including a missing log service, are swallowed with a warning so a
            // replication run is not aborted by its own log output.
            ReplicationJobsLogService replicationJobsLogService = this.replicationJobsLogServiceTracker.getService();
            replicationJobsLogService.log(replicationJobLogData);
        } catch (Exception ex) {
            LOGGER.warn("Failed to persist the replication job log data.", ex);
        }
    }

    @Override
    public void logTailsyncData(TailsyncLogData tailsyncLogData) {
        LOGGER.debug("logTailsyncData tailsyncLogData=...");
        try {
            // Same approach as persistReplicationJobLogData: a failure is only logged and never
            // reaches the tail sync task.
            TailsyncLogService tailsyncLogService = this.tailsyncLogServiceTracker.getService();
            tailsyncLogService.log(tailsyncLogData);
        } catch (Exception ex) {
            LOGGER.warn("Failed to log the tailsync log data.", ex);
        }
    }

    @Override
    @NotNull
    public List<ReplicationJob> getJobs() {
        // Always return a defensive copy.
        synchronized (REPLICATION_JOBS_LOCK) {
            // The list order is unspecified because jobs is a HashMap.
            return new ArrayList<>(this.jobs.values());
        }
    }

    @Override
    public void forcedStartOfReplicationJob(String replicationJobId) throws ReplicationJobException {
        LOGGER.info("forcedStartOfReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        ReplicationJob replicationJob;
        // Only the lookup is done under the lock; the run below happens outside it, so a long run
        // does not block other start and stop calls.
        synchronized (REPLICATION_JOBS_LOCK) {
            replicationJob = this.jobs.get(replicationJobId);
        }
        // An ID that is not started on this server is only logged, not reported to the caller as
        // an error.
        if (replicationJob != null) {
            if (!replicationJob.isEnabled()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_DISABLED, "Replication job is disabled.");
            }
            // Each refusal has its own error code: disabled job, run already in progress, or an
            // enabled shadow copy that is currently running.
            if (replicationJob.getStats().isRunning()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_ALREADY_RUNNING, "Replication job is running at the moment.");
            }

            ShadowCopy shadowCopy = replicationJob.getShadowCopy();
            if (shadowCopy != null && shadowCopy.isEnabled() && shadowCopy.isRunning()) {
                throw new ReplicationJobException(CoreErrorCode.REPLICATION_JOB_SHADOW_COPY_RUNNING, "Replication job cannot be started due to running shadow copy task.");
            }

            // The run executes synchronously on the calling thread, alongside the job's schedule
            // on the executor, which is left unchanged.
            replicationJob.run();
        } else {
            LOGGER.warn("The forced start of replication job '{}' is not possible, because it is not running on this server.",
                    replicationJobId);
        }
    }

    @Override
    public void restartOfReplicationJob(String replicationJobId) throws OpenSearchRelatedException, ServiceNotFoundException {
        LOGGER.info("restartOfReplicationJob replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        synchronized (REPLICATION_JOBS_LOCK) {
            if (this.jobs.containsKey(replicationJobId)) {
                ReplicationJob replicationJob = this.jobs.get(replicationJobId);
                // Nothing is rescheduled or run here; only the job's timestamp is reset, and an
                // unknown ID is just logged.
                replicationJob.resetLastUpdateTimestampOnRestart();
            } else {
                LOGGER.warn("Restarting the replication job '{}' is not possible, because it is not running on this server.",
                        replicationJobId);
            }
        }
    }

    @Override
    public void manualStartOfTailsync(String replicationJobId) {
        LOGGER.info("manualStartOfTailsync replicationJobId={}", replicationJobId);
        Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");

        // Everything below, including the Quartz calls, runs under the lock, so the job cannot be
        // stopped and removed while the manual start is being set up.
        synchronized (REPLICATION_JOBS_LOCK) {
            if (!this.jobs.containsKey(replicationJobId)) {
                LOGGER.warn("Manually starting the tailsync for replication job '{}' is not possible, because it is not running on this server.",
                        replicationJobId);
                return;
            }

            ReplicationJob replicationJob = this.jobs.get(replicationJobId);

            if (!replicationJob.isEnabled()) {
                LOGGER.info("Skipping manual tail sync, the related replication job is disabled: {}", replicationJob);
                return;
            }

            // With tail sync disabled, no cron job exists under tail_sync, so a one-off job in
            // group tail_sync_manual_start is created instead, flagged with isManualStart.
            if (!replicationJob.getTailSync().isEnabled()) {
                LOGGER.info("Skipping manual tail sync, it is disabled for replication job: {}", replicationJob);

                JobDataMap jobDataMap = new JobDataMap();
                jobDataMap.setAllowsTransientData(true);
                jobDataMap.put("replicationJob", replicationJob);
                jobDataMap.put("callback", this);
                jobDataMap.put("isManualStart", true);
                JobDetail manualTailSyncTaskJob = JobBuilder.newJob(TailSyncTask.class)
                        .withIdentity(JobKey.jobKey(replicationJobId, "tail_sync_manual_start"))
                        .usingJobData(jobDataMap)
                        .build();

                // startNow with no schedule makes the trigger fire once as soon as the scheduler
                // picks it up.
                Trigger tailSyncRunOnceTrigger = TriggerBuilder.newTrigger()
                        .withIdentity(replicationJobId, "tail_sync_manual_start_trigger")
                        .startNow()
                        .forJob(manualTailSyncTaskJob)
                        .build();

                try {
                    this.quartzSchedulerServiceTracker.getService().scheduleJob(manualTailSyncTaskJob, tailSyncRunOnceTrigger);
                } catch (ServiceNotFoundException | SchedulerException ex) {
                    LOGGER.error("Failed to manually schedule the tail sync task job.", ex);
                }

                return;
            }

            LOGGER.info("Manual tail sync task for replication job: {}", replicationJob);

            try {
                // With tail sync enabled, the existing tail_sync job is fired on demand, with
                // isManualStart passed as extra job data instead of registering a new job.
                JobDataMap additionalDataMap = new JobDataMap();
                additionalDataMap.put("isManualStart", true);
                QuartzSchedulerService quartzSchedulerService = this.quartzSchedulerServiceTracker.getService();
                quartzSchedulerService.manuallyStartJob(replicationJobId, "tail_sync", additionalDataMap);
            } catch (ServiceNotFoundException | SchedulerException ex) {
                LOGGER.error("Failed to manually schedule the tail sync task job.", ex);
            }
        }
    }
}
