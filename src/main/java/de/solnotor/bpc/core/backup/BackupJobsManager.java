/*
 * Keeps a set of scheduled backup jobs in step with the core module's "backupJobs" setting, with
 * modules that offer backup support, and with the server's master and maintenance state. The event
 * handlers registered in the constructor drive the work. Core module and setting events lead to
 * startAllBackupJobs, which merges the setting's jobs with queued jobs and the mandatory jobs from
 * a bundled defaults file, cancels the existing handles and schedules the merged jobs again on a
 * one-thread executor. Module load and reload events go through scheduleBackupJobWithSettings,
 * which queues a job until the first start has run and schedules it directly afterwards.
 * backupJobs maps identifiers to jobs, backupJobHandles maps identifiers to their ScheduledFuture,
 * and most model reads and changes happen under MODEL_LOCK.
 */
package de.solnotor.bpc.core.backup;

import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.AbstractBackendModuleReloadedEventHandler;
import de.solnotor.bpc.api.AbstractMaintenanceModeAcknowledgeEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BackupSettingFactory;
import de.solnotor.bpc.api.BackupSupport;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.module.JsonDefaultsUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class BackupJobsManager {
    private static final Logger LOGGER = LogManager.getLogger(BackupJobsManager.class);
    /**
     * Used to register the event handlers and handed to every BackupJobImpl this manager creates.
     */
    private final BundleContext bundleContext;
    /**
     * Null until the core module loaded event arrives and again after destroy; the start paths
     * check it and set the retry flag while it is null.
     */
    private CoreModule coreModule;
    /**
     * Indicates whether this BackupJobsManager is initialized and started the {@link BackupJobs} or not
     */
    private boolean initialized;
    /**
     * Indicates whether the start of the {@link #backupJobs} failed previously due to missing {@link #coreModule} (or not)
     */
    private boolean previousBackupJobsStartFailedDueToMissingCoreModule;
    /**
     * The jobs this manager currently owns, looked up by identifier; saveBackupJobsBackToSetting
     * writes exactly this set into the "backupJobs" setting.
     */
    private final BackupJobs backupJobs;
    /**
     * The backup jobs that were requested to start but at that time there was no alive backup module supporting this request
     */
    private final BackupJobs queuedBackupJobs;
    /**
     * Created with a single thread, so scheduled job runs execute one after another and never
     * overlap.
     */
    private ScheduledExecutorService executorService;
    /**
     * An entry exists only while its job has a live handle; getBackupJobInfos reports a job as
     * scheduled from the presence of this entry. stopBackupJob changes it without MODEL_LOCK,
     * which is why it is a ConcurrentHashMap.
     */
    private final Map<String, ScheduledFuture<?>> backupJobHandles;
    private final EventRegistration eventRegistration;
    /**
     * Static, so every instance of the manager shares this one lock.
     */
    private static final Object MODEL_LOCK = new Object();

    public BackupJobsManager(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        initialized = false;
        previousBackupJobsStartFailedDueToMissingCoreModule = false;
        backupJobs = new BackupJobs();
        queuedBackupJobs = new BackupJobs();
        executorService = Executors.newScheduledThreadPool(
                1, new ThreadFactoryWithNamePrefix("bpc-core-backups"));
        backupJobHandles = new ConcurrentHashMap<>();
        eventRegistration = new EventRegistration(bundleContext);

        // The first two registrations are scoped to the "_core" module and its "backupJobs"
        // setting; the others react to any module or to server-wide state.
        eventRegistration.forBackendModuleLoadedEvents("_core", new CoreModuleLoadedEventHandler());
        eventRegistration.forModuleUpdatedEvents("_core", "backupJobs", new BackupJobsSettingUpdatedEventHandler());
        eventRegistration.forAnyBackendModuleLoadedEvents(new AnyBackendModuleLoadedEventHandler());
        eventRegistration.forAnyBackendModuleReloadedEvents(new AnyBackendModuleReloadedEventHandler());
        eventRegistration.forMaintenanceModeAcknowledgeEvents(new MaintenanceModeChangedEventHandler(bundleContext));
        eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());
    }

    public void destroy() {
        LOGGER.info("destroy");
        // Handlers are unregistered before the jobs are stopped, so events arriving during
        // shutdown no longer reach this manager.
        eventRegistration.unregisterAllEventHandler();
        stopAllBackupJobs();
        if(executorService != null) {
            try {
                // shutdownNow interrupts a job run in progress; awaitTermination waits up to 30
                // seconds, and the code continues after a timeout.
                executorService.shutdownNow();
                executorService.awaitTermination(30, TimeUnit.SECONDS);
                executorService = null;
            } catch(RuntimeException | InterruptedException ex) {
                LOGGER.error("Failed to shutdown the backup jobs thread pool.");
            }
        }
        // Afterwards isInitialized reports false, and a new core module is needed before jobs can
        // start again.
        initialized = false;
        coreModule = null;
    }

    /**
     * Indicates whether this BackupJobsManager is initialized and started the {@link BackupJobs} or not
     *
     * @return true ... is initialized and backup jobs are in place
     *         false ... all backup jobs are stopped or were never started
     */
    public boolean isInitialized() {
        synchronized(MODEL_LOCK) {
            return initialized;
        }
    }

    /**
     * Builds one DTO per owned job and one per queued job. An owned job with a handle reports
     * scheduled=true and the seconds until its next run. One without a handle, for example after
     * maintenance mode cancelled it, reports scheduled=false and -1. Queued jobs always report
     * queued=true, scheduled=false and -1.
     */
    BackupJobInfosDTO getBackupJobInfos() {
        List<BackupJobInfoDTO> jobs = new ArrayList<>();
        ScheduledFuture<?> scheduledBackupJob;

        // Both collections are read under the lock so neither changes while the list is being
        // built.
        synchronized(MODEL_LOCK) {
            for(BackupJob backupJob : backupJobs) {
                scheduledBackupJob = backupJobHandles.get(backupJob.getBackupJobIdentifier());
                jobs.add(createBackupJobInfoDTO(backupJob,
                        false, scheduledBackupJob != null, scheduledBackupJob == null ? -1 : scheduledBackupJob.getDelay(TimeUnit.SECONDS)));
            }

            for(BackupJob queuedBackupJob : queuedBackupJobs) {
                jobs.add(createBackupJobInfoDTO(queuedBackupJob,
                        true, false, -1));
            }
        }

        return new BackupJobInfosDTO(jobs);
    }

    private BackupJobInfoDTO createBackupJobInfoDTO(BackupJob backupJob, boolean queued, boolean scheduled, long nextCheckStartsInSeconds) {
        return new BackupJobInfoDTO(backupJob.getBackupJobIdentifier(),
                backupJob.getBackupSetting().isEnabled(),
                backupJob.getBackupSetting().getIntervalInSeconds(),
                backupJob.getBackupSetting().getIndicesToBackup(),
                backupJob.getTimestampOfLastestBackup(),
                backupJob.getTimestampOfNextBackup(),
                queued,
                scheduled,
                nextCheckStartsInSeconds);
    }

    /**
     * Reads the current setting from the core module. When no core module is present, it sets the
     * retry flag that CoreModuleLoadedEventHandler checks.
     */
    private void startAllBackupJobs() {
        LOGGER.info("startAllBackupJobs");
        if(coreModule == null) {
            LOGGER.warn("Failed to initialize and start the backup jobs due to missing CoreModule. Gets done later ...");
            previousBackupJobsStartFailedDueToMissingCoreModule = true;
            return;
        }
        Setting backupJobsSetting = coreModule.getConfiguration().getSetting("backupJobs");
        startAllBackupJobs(backupJobsSetting);
    }

    /**
     * Starts all backup jobs based on the passed setting.
     * The given setting will be updated with the actual {@link #backupJobs} and saved back to the Core Module
     *
     * @param backupJobsSetting
     */
    private void startAllBackupJobs(Setting backupJobsSetting) {
        LOGGER.debug("startAllBackupJobs backupJobsSetting={}", backupJobsSetting);
        // Both checks return before the lock, leaving handles and initialized unchanged. While
        // initialized stays false, scheduleBackupJobWithSettings keeps queuing module jobs.
        if(!coreModule.isMasterServer()) {
            LOGGER.info("Skipping the start of the backup jobs because the server is not the master server.");
            return;
        }
        if(coreModule.isMaintenanceModeEnabled()) {
            LOGGER.info("Skipping the start of the backup jobs because the server is in maintenance mode.");
            return;
        }

        synchronized(MODEL_LOCK) {
            try {
                BackupJobs backupJobsFromSetting = getBackupJobsFromSetting(backupJobsSetting);
                // An unchanged setting is a no-op while its jobs are scheduled, so re-saving the
                // same jobs or repeated master/maintenance events do not reschedule and reset
                // every job's timer.
                if(!backupJobHandles.isEmpty() && backupJobsFromSetting.equals(backupJobs)) {
                    return;
                }

                // Merge order is the setting's jobs, then the queued jobs, then the mandatory
                // defaults. For an identifier already present, each later source contributes a job
                // that keeps the earlier settings but takes its own indices.
                BackupJobs backupJobsToStart = new BackupJobs(backupJobsFromSetting);
                // getQueuedBackupJobs empties the queue, so each queued job is merged only once.
                backupJobsToStart.addAll(getQueuedBackupJobs(backupJobsToStart));
                backupJobsToStart.addAll(getMandatoryBackupJobsFromResourceFile(backupJobsToStart));

                // All handles are cancelled and the model is cleared before rescheduling, so jobs
                // that vanished from the setting stop running.
                stopAllBackupJobs();
                backupJobs.clear();

                for(BackupJob backupJobToStart : backupJobsToStart) {
                    backupJobs.add(backupJobToStart);
                    scheduleBackupJob(backupJobToStart);
                }

                // Saves only when queued or mandatory jobs changed what the setting held, so the
                // stored setting then matches backupJobs.
                if(!backupJobsFromSetting.equals(backupJobsToStart)) {
                    saveBackupJobsBackToSetting();
                }
            } finally {
                // Set even when merging or scheduling throws, so from then on
                // scheduleBackupJobWithSettings schedules directly instead of queuing.
                initialized = true;
            }
        }
    }

    BackupJob getBackupJob(String backupJobIdentifier) {
        LOGGER.info("getBackupJob backupJobIdentifier={}", backupJobIdentifier);
        synchronized(MODEL_LOCK) {
            // Looks only in the owned jobs; queued jobs are not found here.
            return backupJobs.get(backupJobIdentifier);
        }
    }

    /**
     * Replaces the whole stored value with the identifier-to-job map built from backupJobs. A
     * SettingException is logged and not rethrown, so callers keep the in-memory state even when
     * saving fails.
     */
    private void saveBackupJobsBackToSetting() {
        LOGGER.info("saveBackupJobsBackToSetting");
        if(coreModule == null) {
            LOGGER.error("Failed to save the updated backup jobs back to its core module setting due to missing CoreModule.");
            return;
        }
        try {
            Map<String, Object> backupJobsForSettingValue = getBackupJobsAsSettingValue(backupJobs);
            Setting backupJobsSetting = coreModule.getConfiguration().getSetting("backupJobs");
            Setting updatedBackupJobsSetting = new SimpleSettingImpl(backupJobsSetting, backupJobsForSettingValue);
            coreModule.getConfiguration().updateSetting(updatedBackupJobsSetting);
        } catch(SettingException ex) {
            LOGGER.error("Failed to save the updated backup jobs back to the core module setting 'backupJobs'.", ex);
        }
    }

    private BackupJobs getBackupJobsFromSetting(Setting backupJobsSetting) {
        LOGGER.info("getBackupJobsFromSetting backupJobsSetting={}", backupJobsSetting);
        BackupJobs result = new BackupJobs();
        // A null setting yields an empty set.
        if(backupJobsSetting != null) {
            Map backupJobs = backupJobsSetting.getSettingValue().asMap(new HashMap<>());
            result.addAll(getBackupJobsFromSettingValue(backupJobs));
        }
        return result;
    }

    /**
     * Expects a map from identifier to a map holding "settings" and "indices". For example,
     * {"jobA": {"settings": ..., "indices": ["idx1"]}} becomes a BackupJobImpl named "jobA". Keys
     * are turned into strings with String.valueOf, and an entry that is not a map fails with a
     * ClassCastException.
     */
    private BackupJobs getBackupJobsFromSettingValue(Map backupJobs) {
        LOGGER.info("getBackupJobsFromSettingValue backupJobs={}", backupJobs);
        BackupJobs result = new BackupJobs();
        if(backupJobs != null) {
            for(Object backupJobIdentifierObject : backupJobs.keySet()) {
                String backupJobIdentifier = String.valueOf(backupJobIdentifierObject);
                Map backupJob = (Map) backupJobs.get(backupJobIdentifierObject);
                BackupSetting backupJobSetting = BackupSettingFactory.createFrom(backupJob.get("settings"), (Collection<String>) backupJob.get("indices"));
                result.add(new BackupJobImpl(bundleContext, backupJobIdentifier, backupJobSetting));
            }
        }
        return result;
    }

    /**
     * The reverse of getBackupJobsFromSettingValue; null input gives an empty map.
     */
    private Map<String, Object> getBackupJobsAsSettingValue(BackupJobs backupJobs) {
        LOGGER.info("getBackupJobsAsSettingValue backupJobs=...");
        Map<String, Object> result = new HashMap<>();
        if(backupJobs != null) {
            for(BackupJob backupJob : backupJobs) {
                result.put(backupJob.getBackupJobIdentifier(), BackupSettingFactory.asBackupJobSettingValue(backupJob.getBackupSetting()));
            }
        }
        return result;
    }

    /**
     * Called under MODEL_LOCK from startAllBackupJobs; it clears the queue after merging it.
     */
    private BackupJobs getQueuedBackupJobs(BackupJobs backupJobsToStart) {
        LOGGER.info("getQueuedBackupJobs backupJobsToStart=...");

        BackupJobs result = updatedBackupJobsToStart(backupJobsToStart, queuedBackupJobs);
        queuedBackupJobs.clear();
        return result;
    }

    private BackupJobs getMandatoryBackupJobsFromResourceFile(BackupJobs backupJobsToStart) {
        LOGGER.info("getMandatoryBackupJobsFromResourceFile backupJobsToStart=...");

        // The defaults file is loaded again on every start and uses the same layout as the setting
        // value.
        Map<String, Object> backupJobsResourceFile = JsonDefaultsUtil.loadJsonFileAsMap("defaults/core/backup_jobs.json");
        BackupJobs backupJobsFromResourceFile = getBackupJobsFromSettingValue(backupJobsResourceFile);
        return updatedBackupJobsToStart(backupJobsToStart, backupJobsFromResourceFile);
    }

    /**
     * Leaves backupJobsToStart unchanged and returns a job for each entry of otherBackupJobs. New
     * identifiers pass through as they are. For a known identifier, the existing settings are kept
     * and only the indices are taken over. For example, if the setting has jobA with interval 3600
     * and indices [a], and the defaults have jobA with [a, b], the result is jobA with interval
     * 3600 and [a, b].
     */
    private BackupJobs updatedBackupJobsToStart(BackupJobs backupJobsToStart, BackupJobs otherBackupJobs) {
        LOGGER.info("updatedBackupJobsToStart backupJobsToStart=..., otherBackupJobs=...");

        BackupJobs result = new BackupJobs();
        for(BackupJob otherBackupJob : otherBackupJobs) {
            String backupJobIdentifier = otherBackupJob.getBackupJobIdentifier();
            if(!backupJobsToStart.contains(backupJobIdentifier)) {
                result.add(otherBackupJob);
                continue;
            }
            BackupJob existingBackupJob = backupJobsToStart.get(backupJobIdentifier);
            BackupSetting updatedBackupSetting = BackupSetting.copyOf(existingBackupJob.getBackupSetting())
                    .withIndicesToBackup(otherBackupJob.getBackupSetting().getIndicesToBackup())
                    .build();
            result.add(new BackupJobImpl(bundleContext, backupJobIdentifier, updatedBackupSetting));
        }
        return result;
    }

    /**
     * EventHandler if the Core Module is loaded to be able to initialize and start the backup jobs
     * from the setting <i>backupJobs</i>.
     */
    private class CoreModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            // Loading the core module alone does not start jobs. A start happens here only when an
            // earlier attempt found no core module; otherwise setting, master or maintenance
            // events trigger it.
            coreModule = (CoreModule) module;
            if(previousBackupJobsStartFailedDueToMissingCoreModule) {
                try {
                    startAllBackupJobs();
                } catch(Exception ex) {
                    LOGGER.error("{}: Failed to start all backup jobs.", this.getClass().getSimpleName(), ex);
                } finally {
                    // The flag is cleared in finally, so each failed attempt leads to one retry at
                    // most.
                    previousBackupJobsStartFailedDueToMissingCoreModule = false;
                }
            }
        }
    }

    /**
     * EventHandler if the Setting <i>backupJobs</i> has been updated
     */
    private class BackupJobsSettingUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {
        @Override
        public void processSetting(Setting backupJobsSetting) {
            LOGGER.info("{}.processSetting backupJobsSetting=...", this.getClass().getSimpleName());
            // Mirrors startAllBackupJobs(): it sets the same retry flag, but once a core module
            // exists it uses the setting delivered with the event instead of reading it again.
            if(coreModule == null) {
                LOGGER.warn("Failed to initialize and start the backup jobs due to missing CoreModule. Gets done later ...");
                previousBackupJobsStartFailedDueToMissingCoreModule = true;
                return;
            }
            startAllBackupJobs(backupJobsSetting);
        }
    }

    /**
     * Cancels any handle with the same identifier first, so there is never more than one handle
     * per identifier. With a fixed delay, the first run starts after 120 seconds, and each next
     * run starts 60 seconds after the previous one ended.
     */
    private void scheduleBackupJob(BackupJob backupJob) {
        LOGGER.info("scheduleBackupJob backupJob={}", backupJob);
        stopBackupJob(backupJob.getBackupJobIdentifier());
        ScheduledFuture<?> newBackupJobHandle = executorService.scheduleWithFixedDelay(backupJob, 120, 60, TimeUnit.SECONDS);
        backupJobHandles.put(backupJob.getBackupJobIdentifier(), newBackupJobHandle);
    }

    /**
     * Schedules the backup job with passed identifier and passed settings.
     * In case there is already an existing backup job with the same identifier registered, it is only rescheduled
     * if its indices to backup differ from the passed ones.
     * If this BackupJobsManager is not initialized and started the {@link #backupJobs}, the <i>backupJobSetting</i>
     * is added to the {@link #queuedBackupJobs} which will be started on {@link #startAllBackupJobs()}.
     *
     * @param backupJobIdentifier
     * @param backupJobSetting
     */
    void scheduleBackupJobWithSettings(String backupJobIdentifier, BackupSetting backupJobSetting) {
        LOGGER.info("scheduleBackupJobWithSettings backupJobIdentifier={}, backupJobSetting={}", backupJobIdentifier, backupJobSetting);
        if(StringUtil.isNullOrEmpty(backupJobIdentifier)) {
            throw new IllegalArgumentException("backupJobIdentifier cannot be null or empty");
        }
        if(backupJobSetting == null) {
            throw new IllegalArgumentException("backupJobSetting cannot be null");
        }

        synchronized(MODEL_LOCK) {
            if(initialized) {
                BackupJob backupJobToSchedule = null;
                BackupJob existingBackupJob = backupJobs.get(backupJobIdentifier);
                // If the indices are equal, nothing is rescheduled or saved and the running handle
                // stays. The caller's settings other than the indices are not applied to an
                // existing job.
                if(existingBackupJob != null) {
                    // Keep the last backup information from the existing backup job
                    if(!existingBackupJob.getBackupSetting().getIndicesToBackup().equals(backupJobSetting.getIndicesToBackup())) {
                        // The indices to backup on the existing backup job setting object in memory has been updated. The passed
                        // backupJobSetting object maybe has no or different indices to backup.
                        // We only want to update the existing backup job setting object in memory by updating the indices
                        // to backup.
                        BackupSetting updatedBackupSetting = BackupSetting.copyOf(existingBackupJob.getBackupSetting())
                                .withIndicesToBackup(backupJobSetting.getIndicesToBackup())
                                .build();
                        backupJobToSchedule = new BackupJobImpl(bundleContext, backupJobIdentifier, updatedBackupSetting);
                    }
                } else {
                    backupJobToSchedule = new BackupJobImpl(bundleContext, backupJobIdentifier, backupJobSetting);
                }

                // Schedules, adds to the model and persists in that order, all under the lock.
                if(backupJobToSchedule != null) {
                    scheduleBackupJob(backupJobToSchedule);
                    backupJobs.add(backupJobToSchedule);
                    saveBackupJobsBackToSetting();
                }
            } else {
                // Queued jobs are taken over by the next startAllBackupJobs; until then
                // getBackupJobInfos lists them as queued.
                BackupJob newBackupJob = new BackupJobImpl(bundleContext, backupJobIdentifier, backupJobSetting);
                queuedBackupJobs.add(newBackupJob);
            }
        }
    }

    private void stopAllBackupJobs() {
        LOGGER.info("stopAllBackupJobs");
        // Iterates over a copy of the keys because stopBackupJob removes entries from the map.
        // backupJobs and initialized are left as they are.
        for(String backupJobIdentifier : new ArrayList<>(backupJobHandles.keySet())) {
            stopBackupJob(backupJobIdentifier);
        }
    }

    /**
     * Stops the existing BackupJob with given <i>backupJobIdentifier</i>.
     * This method only cancels the existing BackupJob from this BackupJobsManager. It does not delete or pause/disable
     * the module setting that describes the passed BackupJob.
     * If there is no BackupJob with passed <i>backupJobIdentifier</i>, nothing happens.
     * Backup jobs in the {@link #queuedBackupJobs} added by
     * {@link #scheduleBackupJobWithSettings(String, BackupSetting)} are not affected.
     *
     * @param backupJobIdentifier
     */
    void stopBackupJob(String backupJobIdentifier) {
        LOGGER.info("stopBackupJob backupJobIdentifier={}", backupJobIdentifier);
        // Null or empty identifiers are ignored silently.
        if(StringUtil.isNullOrEmpty(backupJobIdentifier)) {
            return;
        }

        // Delete existing backup job
        ScheduledFuture<?> existingBackupJobHandle = backupJobHandles.remove(backupJobIdentifier);
        if(existingBackupJobHandle == null) {
            LOGGER.info("{}: There is no existing BackupJob to cancel", backupJobIdentifier);
            return;
        }
        // cancel(true) interrupts a run in progress; it returns false when the task has already
        // completed or been cancelled.
        if(existingBackupJobHandle.cancel(true)) {
            LOGGER.info("{}: Running BackupJob cancelled", backupJobIdentifier);
        } else {
            LOGGER.warn("{}: Could not cancel the running BackupJob", backupJobIdentifier);
        }
    }

    /**
     * Deletes the BackupJob with passed <i>backupJobIdentifier</i>. It only deletes the backup job from this
     * BackupJobsManager and saves that back to the setting.
     *
     * @param backupJobIdentifier
     */
    void deleteBackupJob(String backupJobIdentifier) {
        LOGGER.info("deleteBackupJob backupJobIdentifier={}", backupJobIdentifier);
        if(StringUtil.isNullOrEmpty(backupJobIdentifier)) {
            return;
        }

        // The handle is cancelled before taking the lock. A queued job with the same identifier
        // stays in the queue.
        stopBackupJob(backupJobIdentifier);

        synchronized(MODEL_LOCK) {
            BackupJob backupJobToDelete = backupJobs.get(backupJobIdentifier);
            if(backupJobToDelete != null) {
                backupJobs.remove(backupJobToDelete);
                saveBackupJobsBackToSetting();
            }
        }
    }

    private class AnyBackendModuleLoadedEventHandler extends AbstractBackendModuleLoadedEventHandler {
        @Override
        public void processLoadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processLoadedModule module=...", this.getClass().getSimpleName());
            // Modules without BackupSupport are ignored, and the module id becomes the job
            // identifier.
            if(module instanceof BackupSupport) {
                BackupSupport moduleWithBackupSupport = (BackupSupport) module;
                scheduleBackupJobWithSettings(module.getModuleId(), moduleWithBackupSupport.getBackupSetting());
            }
        }
    }

    private class AnyBackendModuleReloadedEventHandler extends AbstractBackendModuleReloadedEventHandler {
        @Override
        public void processReloadedModule(de.solnotor.bpc.api.Module module) {
            LOGGER.info("{}.processReloadedModule module=...", this.getClass().getSimpleName());
            if(module instanceof BackupSupport) {
                BackupSupport moduleWithBackupSupport = (BackupSupport) module;
                // Because an existing job with equal indices is skipped, a reload reschedules only
                // when the module's indices changed.
                scheduleBackupJobWithSettings(module.getModuleId(), moduleWithBackupSupport.getBackupSetting());
            }
        }
    }

    private class MaintenanceModeChangedEventHandler extends AbstractMaintenanceModeAcknowledgeEventHandler {
        public MaintenanceModeChangedEventHandler(BundleContext bundleContext) {
            // Listens to maintenance acknowledgements of the "_core" module.
            super(bundleContext, "_core");
        }

        @Override
        public void processNewMaintenanceMode(boolean enabled) {
            LOGGER.info("{}.processNewMaintenanceMode enabled={}", this.getClass().getSimpleName(), enabled);
            try {
                if(enabled) {
                    // Entering maintenance mode only cancels handles; the model and initialized
                    // stay, so leaving it schedules the jobs of the setting again.
                    stopAllBackupJobs();
                } else {
                    // Leaving maintenance reads the setting again through startAllBackupJobs(),
                    // which sets the retry flag if no core module is present.
                    startAllBackupJobs();
                }
            } catch(Exception ex) {
                LOGGER.error(this.getClass().getSimpleName() + ": Failed to process the maintenance mode changed event.", ex);
            }
        }
    }

    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {
        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            try {
                // Errors are logged, so a failed start does not stop the event delivery.
                startAllBackupJobs();
            } catch(Exception ex) {
                LOGGER.error("{}: Failed to process the set this server as master event.", this.getClass().getSimpleName(), ex);
            }
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}", this.getClass().getSimpleName(), serverModeOfThisServerChangedEvent);
            try {
                // Becoming a slave cancels the handles but keeps backupJobs; a later master
                // change schedules the jobs of the setting again.
                stopAllBackupJobs();
            } catch(Exception ex) {
                LOGGER.error("{}: Failed to process the set this server as slave event.", this.getClass().getSimpleName(), ex);
            }
        }
    }
}
