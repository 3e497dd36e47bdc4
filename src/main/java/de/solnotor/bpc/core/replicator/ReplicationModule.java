/*
 * Keeps the replication jobs as module instances and coordinates them with the OpenSearch plugin,
 * which picks one server per job. The first configuration loads the stored job configurations,
 * initializes the replication manager with this module and reports the job ids to the plugin;
 * later creations, deletions and temporary stops report the ids again. Plugin actions arrive as
 * OSGi events whose handlers start, stop, force, restart or tail-sync jobs through the replication
 * manager and then fire an acknowledgement event carrying the server UUID and transaction id.
 * Stats requests are answered with one map per job running here. Lookup joins are cached per job
 * id, built lazily and dropped on create, update, delete or refresh, always under the
 * moduleInstances lock.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.lookupjoins.LookupJoins;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheck;
import de.solnotor.bpc.core.replicator.consistency.ConsistencyCheckResult;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.AbstractModuleInstance;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartWebsocketMessage;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;

/**
 * The module "replicator": its instances are the replication jobs. It hands itself to the
 * {@link ReplicationManager}, offers its jobs to the OpenSearch plugin, which tells each job to
 * one server, and starts or stops the jobs the plugin tells this server to.
 */
public class ReplicationModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(ReplicationModule.class);

    /**
     * Used as the module id and as the module name in ModuleConfigurationNotFoundException when a
     * job has no configuration.
     */
    public static final String MODULE_ID = "replicator";

    /**
     * Path inside this class's bundle from which getDefaultConfiguration reads the default
     * settings.
     */
    public static final String DEFAULT_SETTINGS_FILE = "defaults/replicator/default_settings.json";

    /**
     * Setting read by getReplicatorThreadCount and passed to the replication manager on every
     * configuration change after the first.
     */
    public static final String SETTING_REPLICATOR_THREAD_COUNT = "replicatorThreadCount";
    /**
     * Passed to asInt as the fallback value for the thread count setting.
     */
    public static final int DEFAULT_REPLICATOR_THREAD_COUNT = 5;

    /**
     * The setting of a replication job with its lookup joins.
     */
    public static final String SETTING_JOINS = "joins";

    /**
     * The job states the plugin knows from the acknowledgements of the servers.
     */
    private static final String JOB_STATE_STOPPED = "stopped";
    /**
     * Serves both as the suffix of the acknowledgement topic and as the state the plugin is asked
     * to wait for; the two must stay the same text.
     */
    private static final String JOB_STATE_STARTED = "started";
    /**
     * Handed to the plugin's wait call and repeated in the warning when the wait returns false.
     */
    private static final long WAIT_FOR_JOB_STATE_TIMEOUT_IN_SECONDS = 60;

    /**
     * The state is appended directly, so "started" gives the topic
     * ".../replication/job/state/started".
     */
    private static final String JOB_STATE_TOPIC_PREFIX = "de/solnotor/bpc/core/replication/job/state/";
    /**
     * Acknowledgement topic for a manual tail sync start; it does not use the state prefix.
     */
    private static final String TAILSYNC_MANUALLY_STARTED_TOPIC = "de/solnotor/bpc/core/replication/tailsync/manuallyStarted";
    /**
     * Topic on which the stats answer for the plugin is fired, keyed by the request's
     * communication id.
     */
    private static final String SEND_REPLICATION_JOB_STATS_TOPIC = "de/solnotor/os-bpc-plugin-send-replicationjob-stats-message";

    private final ModuleManager moduleManager;
    /**
     * Each tracker is queried at every use through getService, which throws
     * ServiceNotFoundException when the service is absent; no service reference is kept between
     * calls.
     */
    private final BpcServicesTracker<ReplicationManager> replicationManagerTracker;
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final EventRegistration eventRegistration;

    /**
     * Cache of built lookup joins keyed by job id; a plain HashMap, so every access is wrapped in
     * synchronized (moduleInstances), the same lock used when instances are added or removed.
     */
    private final Map<String, LookupJoins> lookupJoinsByReplicationJobId;
    /**
     * Job ids left out of the plugin offer; guarded by synchronizing on the set itself,
     * independent of the moduleInstances lock.
     */
    private final Set<String> temporarilyStoppedReplicationJobIds;

    /**
     * Stays null until the first setConfiguration, and that null value is what marks the first
     * call as the initial load.
     */
    private ModuleConfiguration configuration;
    private Bundle moduleBundle;

    /**
     * Trackers and event handlers are all bound to this class's bundle context; the seven handlers
     * are registered here, before any configuration is set, and destroy unregisters them first.
     */
    public ReplicationModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
        BundleContext bundleContext = FrameworkUtil.getBundle(ReplicationModule.class).getBundleContext();
        this.replicationManagerTracker = new BpcServicesTracker<>(bundleContext, ReplicationManager.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forOpenSearchPluginEvents(new StartReplicationJobActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new StopReplicationJobActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new ForcedStartOfReplicationJobActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new RestartOfReplicationJobActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new ManualStartOfTailsyncActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new GetReplicationJobStatsActionEventHandler());
        this.eventRegistration.forOpenSearchPluginEvents(new LookupJoinsActionEventHandler());
        // Both collections start empty; jobs appear only after the first setConfiguration loads
        // them.
        this.lookupJoinsByReplicationJobId = new HashMap<>();
        this.temporarilyStoppedReplicationJobIds = new HashSet<>();
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Replication";
    }

    /**
     * Null until setConfiguration has run once.
     */
    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * On load the jobs are read and the replication manager is initialized with this module, then
     * the jobs are offered to the plugin; later configurations only update the thread count.
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        // True only on the first call, when no configuration was set yet; e.g. first call null →
        // true, second call → false.
        boolean loaded = this.configuration == null;
        // Assigned before the try, so a failure below still leaves the configuration set and the
        // next call takes the update path.
        this.configuration = moduleConfiguration;
        try {
            if (loaded) {
                // Instances are loaded before the offer at the next lines, because the offer reads
                // the keys of getModuleInstances; offering earlier would report an empty set to
                // the plugin.
                loadModuleInstances();
                replicationManagerTracker.getService().initialize(this);
                sendReplicationJobsToPluginForOrchestration();
            } else {
                // Later configurations do not reload instances; only the thread count reaches the
                // replication manager.
                replicationManagerTracker.getService().setReplicatorThreadCount(getReplicatorThreadCount());
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to set up the replication jobs.", ex);
        }
    }

    /**
     * @return the settings of "defaults/replicator/default_settings.json"
     */
    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Built fresh on each call from the settings file in this class's bundle, tagged with the
        // module id.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .addSettingsFromFile(FrameworkUtil.getBundle(ReplicationModule.class), DEFAULT_SETTINGS_FILE)
                .build();
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    @Override
    public void destroy() {
        LOGGER.info("destroy");
        eventRegistration.unregisterAllEventHandler();
        try {
            replicationManagerTracker.getService().stopAllReplicationJobs();
        } catch (ServiceNotFoundException ex) {
            LOGGER.warn("Cannot stop the replication jobs due to the missing replication manager.", ex);
        }
        // Same lock as creation and lookup-join access, so no join can be built for an instance
        // while instances are being destroyed.
        synchronized (moduleInstances) {
            destroyModuleInstances();
            lookupJoinsByReplicationJobId.clear();
        }
        BpcServicesTracker.stopAll(this);
    }

    public int getReplicatorThreadCount() {
        // Requires setConfiguration to have run; configuration is null before that.
        return configuration.getSettingValue(SETTING_REPLICATOR_THREAD_COUNT).asInt(DEFAULT_REPLICATOR_THREAD_COUNT);
    }

    /**
     * @return a new replication job built from the settings of the job instance
     */
    public ReplicationJob getReplicationJob(String replicationJobId) throws ReplicationJobNotFoundException {
        // An unknown id yields a ReplicationJobNotFoundException instead of null.
        ModuleInstance moduleInstance = getModuleInstance(replicationJobId);
        if (moduleInstance == null) {
            throw new ReplicationJobNotFoundException(replicationJobId);
        }
        // Each call builds a new ReplicationJob from the instance's current settings, so two calls
        // never return the same object.
        return new ReplicationJob(replicationJobId, moduleInstance.getConfiguration());
    }

    /**
     * @return the lookup joins of the job, built from its setting "joins" on first use
     */
    public LookupJoins getLookupJoinsOfReplicationJob(String replicationJobId) {
        // Lookup and insert happen under one lock, so two callers asking for the same job at once
        // build its joins only once.
        synchronized (moduleInstances) {
            LookupJoins lookupJoins = lookupJoinsByReplicationJobId.get(replicationJobId);
            ModuleInstance moduleInstance = moduleInstances.get(replicationJobId);
            // Built only when nothing is cached and the instance exists; an unknown job id with no
            // cached entry returns null. Example: first call for job "a" builds and stores joins
            // from its "joins" setting, the second call returns that same object.
            if (lookupJoins == null && moduleInstance != null) {
                lookupJoins = new LookupJoins(moduleInstance.getConfiguration().getSetting(SETTING_JOINS));
                lookupJoinsByReplicationJobId.put(replicationJobId, lookupJoins);
            }
            return lookupJoins;
        }
    }

    /**
     * @return the jobs whose target index is one of the given aliases
     */
    public List<ReplicationJob> getReplicationJobsUsingTargetIndexAliases(Set<String> aliases) {
        List<ReplicationJob> result = new ArrayList<>();
        // A ReplicationJob is built for every instance just to read its target index; the
        // instance's getModuleId is used as the job id, as in the other instance callbacks.
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            ReplicationJob replicationJob = new ReplicationJob(moduleInstance.getModuleId(), moduleInstance.getConfiguration());
            // Exact, case-sensitive string match of the target index against the alias set; an
            // empty set yields an empty list.
            if (aliases.contains(replicationJob.getTarget().getIndex())) {
                result.add(replicationJob);
            }
        }
        return result;
    }

    /**
     * Offers the jobs of this module to the plugin again, leaving out the given jobs while they are
     * stopped temporarily (stopTemporarily true) or adding them back (false).
     */
    public void sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily(Set<String> replicationJobIds, boolean stopTemporarily)
            throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily replicationJobIds={}, stopTemporarily={}", replicationJobIds, stopTemporarily);
        // Example: jobs {a, b, c}; stopping {b} temporarily offers {a, c}; calling again with {b}
        // and false offers {a, b, c} again. Ids not present in the set are ignored on removal.
        synchronized (temporarilyStoppedReplicationJobIds) {
            if (stopTemporarily) {
                temporarilyStoppedReplicationJobIds.addAll(replicationJobIds);
            } else {
                temporarilyStoppedReplicationJobIds.removeAll(replicationJobIds);
            }
        }
        // Unlike the instance callbacks, failures of the offer are passed to the caller here
        // rather than logged.
        sendReplicationJobsToPluginForOrchestration();
    }

    /**
     * @return false if the jobs were not all stopped within the timeout
     */
    public boolean waitUntilReplicationJobsAreStopped(Set<String> replicationJobIds) throws ServiceNotFoundException {
        // Delegates to the plugin's wait with the "stopped" state; a false result has already been
        // logged as a warning.
        return waitUntilReplicationJobsAreInState(replicationJobIds, JOB_STATE_STOPPED);
    }

    /**
     * @return false if the jobs were not all running within the timeout
     */
    public boolean waitUntilReplicationJobsAreRunning(Set<String> replicationJobIds) throws ServiceNotFoundException {
        // Delegates to the plugin's wait with the "started" state, the same text used for the
        // start acknowledgement.
        return waitUntilReplicationJobsAreInState(replicationJobIds, JOB_STATE_STARTED);
    }

    private boolean waitUntilReplicationJobsAreInState(Set<String> replicationJobIds, String state) throws ServiceNotFoundException {
        // The plugin decides the result from the state acknowledgements it received, waiting at
        // most the 60-second timeout.
        boolean inState = openSearchBpcPluginManagerTracker.getService().waitUntilReplicationJobsAreInState(replicationJobIds, state, WAIT_FOR_JOB_STATE_TIMEOUT_IN_SECONDS);
        if (!inState) {
            LOGGER.warn("The replication jobs {} are not {} after {} seconds.", replicationJobIds, state, WAIT_FOR_JOB_STATE_TIMEOUT_IN_SECONDS);
        }
        return inState;
    }

    /**
     * Offers the jobs that are not stopped temporarily, or none when this server is not available
     * for replication.
     */
    private void sendReplicationJobsToPluginForOrchestration() throws ServiceNotFoundException, JsonGenerationException {
        // Looked up on every offer, so a changed availability setting takes effect with the next
        // offer.
        CoreBundleConfiguration coreBundleConfiguration = coreBundleConfigurationTracker.getService();
        Set<String> replicationJobIds = new HashSet<>();
        // When this server is not available for replication, the set stays empty but is still
        // sent, telling the plugin that this server takes no jobs.
        if (coreBundleConfiguration.isAvailableForReplicationEnabled()) {
            replicationJobIds.addAll(getModuleInstances().keySet());
            synchronized (temporarilyStoppedReplicationJobIds) {
                // Removal reads the temporary-stop set under its own lock, so a concurrent
                // temporary stop is either wholly in or wholly out of this offer.
                replicationJobIds.removeAll(temporarilyStoppedReplicationJobIds);
            }
        }
        // The offer is keyed by this server's UUID so the plugin can assign each offered job to a
        // server.
        openSearchBpcPluginManagerTracker.getService().orchestrateReplicationJobs(new ReplicationJobsDTO(coreBundleConfiguration.getServerUUID(), replicationJobIds));
    }

    private void loadModuleInstances() throws Exception {
        // Each stored entry maps a job id to its configuration; the instance type "none" is passed
        // because this module uses no instance types.
        Map<String, ModuleConfiguration> storedConfigurations = moduleManager.getModuleInstanceConfiguration(this);
        for (Map.Entry<String, ModuleConfiguration> entry : storedConfigurations.entrySet()) {
            // A null configuration makes createModuleInstance throw, which ends the loop early and
            // skips the manager initialization and the offer in setConfiguration.
            createModuleInstance(entry.getKey(), "none", entry.getValue());
        }
    }

    @Override
    public boolean usesInstanceTypes() {
        return false;
    }

    @Override
    public Set<String> getSupportedInstanceTypes() {
        return Collections.emptySet();
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleConfigurationNotFoundException {
        LOGGER.info("createModuleInstance instanceId={}", instanceId);
        // Checked before anything is stored, so a rejected job leaves no instance or cache entry
        // behind.
        if (moduleConfiguration == null) {
            throw new ModuleConfigurationNotFoundException(MODULE_ID, instanceId);
        }
        ModuleInstance moduleInstance = new ReplicationJobInstance(this, instanceId, moduleConfiguration);
        synchronized (moduleInstances) {
            // Put replaces an instance with the same id; its cached lookup joins are removed in
            // the same locked step so the next use rebuilds them from the new settings.
            moduleInstances.put(instanceId, moduleInstance);
            lookupJoinsByReplicationJobId.remove(instanceId);
        }
        return moduleInstance;
    }

    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceCreated moduleInstance={}", moduleInstance);
        // Only re-offers the jobs; starting the new job is left to the plugin's start action.
        sendReplicationJobsToPluginForOrchestrationAfterChange();
    }

    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceUpdated moduleInstance={}", moduleInstance);
        synchronized (moduleInstances) {
            // Dropped before any restart so the restarted job builds its joins from the updated
            // "joins" setting.
            lookupJoinsByReplicationJobId.remove(moduleInstance.getModuleId());
        }
        // A job running on this server is built from the settings it was started with, so it is
        // started again to use the new ones.
        String replicationJobId = moduleInstance.getModuleId();
        try {
            ReplicationManager replicationManager = replicationManagerTracker.getService();
            // Only a job listed by the manager is restarted; a job running on another server is
            // left to that server.
            if (isRunningOnThisServer(replicationManager, replicationJobId)) {
                // Stop comes before start, so the new start builds a job from the updated
                // settings; if the start then fails, the error is logged and the job stays
                // stopped.
                replicationManager.stopReplicationJob(replicationJobId);
                replicationManager.startReplicationJob(replicationJobId);
            }
        } catch (ServiceNotFoundException | ReplicationJobException ex) {
            LOGGER.error("Failed to restart the updated replication job '{}'.", replicationJobId, ex);
        }
    }

    /**
     * Linear scan over the manager's jobs comparing ids; true means the job was started on this
     * server.
     */
    private static boolean isRunningOnThisServer(ReplicationManager replicationManager, String replicationJobId) {
        for (ReplicationJob replicationJob : replicationManager.getJobs()) {
            if (replicationJob.getId().equals(replicationJobId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceDeleted moduleInstance={}", moduleInstance);
        synchronized (moduleInstances) {
            // Removed from the instances before the offer at the end, so the deleted id is no
            // longer offered to the plugin.
            moduleInstances.remove(moduleInstance.getModuleId());
            lookupJoinsByReplicationJobId.remove(moduleInstance.getModuleId());
        }
        try {
            // Stopped here on every server that gets this callback, whether or not the plugin
            // assigned the job to it.
            replicationManagerTracker.getService().stopReplicationJob(moduleInstance.getModuleId());
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to stop the deleted replication job '{}'.", moduleInstance.getModuleId(), ex);
        }
        sendReplicationJobsToPluginForOrchestrationAfterChange();
    }

    /**
     * Wrapper for the instance callbacks: offer failures are logged and not thrown to the caller.
     */
    private void sendReplicationJobsToPluginForOrchestrationAfterChange() {
        try {
            sendReplicationJobsToPluginForOrchestration();
        } catch (ServiceNotFoundException | JsonGenerationException ex) {
            LOGGER.error("Failed to send the replication jobs to the plugin for orchestration.", ex);
        }
    }

    private void fireReplicationJobStateEvent(String state, String replicationJobId, String serverUUID, String transactionId) {
        // Example: state "stopped" fires on ".../replication/job/state/stopped".
        fireReplicationJobEvent(JOB_STATE_TOPIC_PREFIX + state, replicationJobId, serverUUID, transactionId);
    }

    private void fireReplicationJobEvent(String topic, String replicationJobId, String serverUUID, String transactionId) {
        try {
            // The event carries the job id plus the server UUID and transaction id taken from the
            // action, so the acknowledgement can be matched to its request; a missing event
            // manager is logged only.
            eventManagerTracker.getService().fireEvent(topic, MapUtil.mapOf(
                    "replicationJobId", replicationJobId,
                    "serverUUID", serverUUID,
                    "transactionId", transactionId));
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("Failed to fire the event '{}' of the replication job '{}'.", topic, replicationJobId, ex);
        }
    }

    private class StartReplicationJobActionEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Matches only when the property holds the expected message type; a missing property
            // or another type is not taken.
            return event.getProperty("StartReplicationJobAction") instanceof ReplicationJobStartActionWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            ReplicationJobStartActionWebsocketMessage action = (ReplicationJobStartActionWebsocketMessage) event.getProperty("StartReplicationJobAction");
            LOGGER.info("Start of the replication job '{}'.", action.getReplicationJobId());
            try {
                replicationManagerTracker.getService().startReplicationJob(action.getReplicationJobId());
            } catch (ReplicationJobAlreadyStartedException ex) {
                LOGGER.info("The replication job '{}' is running already.", action.getReplicationJobId());
            } catch (ReplicationJobNotFoundException | ServiceNotFoundException ex) {
                LOGGER.error("Failed to start the replication job '{}'.", action.getReplicationJobId(), ex);
                // The return skips the acknowledgement, so the plugin gets no "started" state for
                // a job that could not be started.
                return;
            }
            fireReplicationJobStateEvent(JOB_STATE_STARTED, action.getReplicationJobId(), action.getServerUUID(), action.getTransactionId());
        }
    }

    private class StopReplicationJobActionEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            return event.getProperty("StopReplicationJobAction") instanceof ReplicationJobStopActionWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            ReplicationJobStopActionWebsocketMessage action = (ReplicationJobStopActionWebsocketMessage) event.getProperty("StopReplicationJobAction");
            LOGGER.info("Stop of the replication job '{}'.", action.getReplicationJobId());
            try {
                // The stop is acknowledged whenever the manager is present, whether or not the job
                // was running here.
                replicationManagerTracker.getService().stopReplicationJob(action.getReplicationJobId());
            } catch (ServiceNotFoundException ex) {
                LOGGER.error("Failed to stop the replication job '{}'.", action.getReplicationJobId(), ex);
                return;
            }
            fireReplicationJobStateEvent(JOB_STATE_STOPPED, action.getReplicationJobId(), action.getServerUUID(), action.getTransactionId());
        }
    }

    /**
     * Runs the job on the replication pool, as a run may take longer than an event handler may,
     * and acknowledges that it was started if the job runs on this server.
     */
    private class ForcedStartOfReplicationJobActionEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Matches only when the property holds a forced start message.
            return event.getProperty("ForcedStartOfReplicationJobAction") instanceof ReplicationJobForcedStartWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            ReplicationJobForcedStartWebsocketMessage action = (ReplicationJobForcedStartWebsocketMessage) event.getProperty("ForcedStartOfReplicationJobAction");
            String replicationJobId = action.getReplicationJobId();
            LOGGER.info("Forced start of the replication job '{}' by '{}'.", replicationJobId, action.getOriginator());
            try {
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                // A job not started on this server is ignored without acknowledgement, so only the
                // server running it answers.
                if (!isRunningOnThisServer(replicationManager, replicationJobId)) {
                    LOGGER.info("The replication job '{}' does not run on this server.", replicationJobId);
                    return;
                }
                // The run is handed to the replication pool; the acknowledgement below is fired
                // once the run is queued, before it finishes.
                replicationManager.getReplicationScheduler().execute(() -> {
                    try {
                        replicationManager.forcedStartOfReplicationJob(replicationJobId);
                    } catch (ReplicationJobException ex) {
                        // A failed run is logged with its message only, as it happens after the
                        // acknowledgement was sent.
                        LOGGER.warn("The forced start of the replication job '{}' failed: {}", replicationJobId, ex.getMessage());
                    }
                });
            } catch (ServiceNotFoundException ex) {
                LOGGER.error("Failed to start the replication job '{}'.", replicationJobId, ex);
                return;
            }
            // "forcedStarted" is sent under the job state topic prefix.
            fireReplicationJobStateEvent("forcedStarted", replicationJobId, action.getServerUUID(), action.getTransactionId());
        }
    }

    private class RestartOfReplicationJobActionEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Matches only when the property holds a restart message.
            return event.getProperty("RestartOfReplicationJobAction") instanceof ReplicationJobRestartWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            ReplicationJobRestartWebsocketMessage action = (ReplicationJobRestartWebsocketMessage) event.getProperty("RestartOfReplicationJobAction");
            String replicationJobId = action.getReplicationJobId();
            LOGGER.info("Restart of the replication job '{}' by '{}'.", replicationJobId, action.getOriginator());
            try {
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                // As with a forced start, only the server running the job handles the restart.
                if (!isRunningOnThisServer(replicationManager, replicationJobId)) {
                    LOGGER.info("The replication job '{}' does not run on this server.", replicationJobId);
                    return;
                }
                // Unlike a forced start, the restart runs in the event thread, so the "restarted"
                // acknowledgement follows only after it returned without exception.
                replicationManager.restartOfReplicationJob(replicationJobId);
            } catch (ServiceNotFoundException | OpenSearchRelatedException ex) {
                LOGGER.error("Failed to restart the replication job '{}'.", replicationJobId, ex);
                return;
            }
            fireReplicationJobStateEvent("restarted", replicationJobId, action.getServerUUID(), action.getTransactionId());
        }
    }

    private class ManualStartOfTailsyncActionEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Matches only when the property holds a manual tail sync start message.
            return event.getProperty("ManualStartOfTailsyncAction") instanceof TailsyncManualStartWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            TailsyncManualStartWebsocketMessage action = (TailsyncManualStartWebsocketMessage) event.getProperty("ManualStartOfTailsyncAction");
            String replicationJobId = action.getReplicationJobId();
            LOGGER.info("Manual start of the tail sync of the replication job '{}' by '{}'.", replicationJobId, action.getOriginator());
            try {
                ReplicationManager replicationManager = replicationManagerTracker.getService();
                // Only the server running the job starts its tail sync; the others return without
                // acknowledgement.
                if (!isRunningOnThisServer(replicationManager, replicationJobId)) {
                    LOGGER.info("The replication job '{}' does not run on this server.", replicationJobId);
                    return;
                }
                replicationManager.manualStartOfTailsync(replicationJobId);
            } catch (ServiceNotFoundException ex) {
                LOGGER.error("Failed to start the tail sync of the replication job '{}'.", replicationJobId, ex);
                return;
            }
            // Acknowledged on the dedicated tail sync topic, not under the job state prefix.
            fireReplicationJobEvent(TAILSYNC_MANUALLY_STARTED_TOPIC, replicationJobId, action.getServerUUID(), action.getTransactionId());
        }
    }

    /**
     * Answers a stats request with the stats of the jobs running on this server.
     */
    private class GetReplicationJobStatsActionEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // Matches only when the property holds a stats request.
            return event.getProperty("GetReplicationJobStatsAction") instanceof ReplicationJobStatsRequestWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            ReplicationJobStatsRequestWebsocketMessage request = (ReplicationJobStatsRequestWebsocketMessage) event.getProperty("GetReplicationJobStatsAction");
            try {
                // Keyed by job id; only jobs the manager lists on this server are included, so an
                // idle server answers with an empty map.
                Map<String, Object> replicationJobsStats = new HashMap<>();
                for (ReplicationJob replicationJob : replicationManagerTracker.getService().getJobs()) {
                    replicationJobsStats.put(replicationJob.getId(), statsOf(replicationJob));
                }
                ReplicationJobsWithRuntimeStatsFromServerDTO stats = new ReplicationJobsWithRuntimeStatsFromServerDTO(
                        coreBundleConfigurationTracker.getService().getServerUUID(), replicationJobsStats);
                // The request's communication id is returned with the answer so the plugin can
                // pair it with its request.
                eventManagerTracker.getService().fireEvent(SEND_REPLICATION_JOB_STATS_TOPIC, MapUtil.mapOf(
                        "communicationId", request.getCommunicationId(),
                        "replicationJobStats", stats));
            } catch (ServiceNotFoundException ex) {
                LOGGER.error("Failed to send the replication job stats.", ex);
            }
        }
    }

    private static Map<String, Object> statsOf(ReplicationJob replicationJob) {
        // Insertion order keeps the fixed keys first; the job's own stats are merged in with
        // putAll, which overwrites any earlier key of the same name, and the three nested maps
        // added after it overwrite any of its keys named alike.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("id", replicationJob.getId());
        stats.put("name", replicationJob.getName());
        stats.put("enabled", replicationJob.isEnabled());
        stats.put("index", replicationJob.getTarget().getIndex());
        stats.put("lastUpdateTimestamp", instantOf(replicationJob.getLastUpdateTimestamp()));
        stats.put("lastUpdateTimestampOnRestart", instantOf(replicationJob.getLastUpdateTimestampOnRestart()));
        stats.put("lastDataRecordTimestamp", instantOf(replicationJob.getLastDataRecordTimestamp()));
        stats.put("replicatingLatestRecords", replicationJob.isReplicatingLatestRecords());
        stats.putAll(replicationJob.getStats().asMap());
        stats.put("shadowCopy", MapUtil.mapOf("enabled", replicationJob.getShadowCopy().isEnabled(),
                "running", replicationJob.getShadowCopy().isRunning()));
        stats.put("tailSync", MapUtil.mapOf("enabled", replicationJob.getTailSync().isEnabled(),
                "running", replicationJob.getTailSync().isRunning()));
        ConsistencyCheck consistencyCheck = replicationJob.getConsistencyCheck();
        // A null last run result is stored as a null entry rather than left out.
        ConsistencyCheckResult lastRunResult = consistencyCheck.getLastRunResult();
        stats.put("consistencyCheck", MapUtil.mapOf("enabled", consistencyCheck.isEnabled(),
                "running", consistencyCheck.isRunning(),
                "runCount", consistencyCheck.getRunCount(),
                "errorCount", consistencyCheck.getErrorCount(),
                "lastRunResult", lastRunResult == null ? null : lastRunResult.asMap()));
        return stats;
    }

    private static String instantOf(Date date) {
        // Converts through Instant.toString, giving ISO-8601 text in UTC; a null date stays null.
        return date == null ? null : date.toInstant().toString();
    }

    /**
     * Refreshing drops the lookup joins of a job (or of all jobs), so they are built again from
     * the current setting on their next use; clearing empties the caches of the looked-up
     * documents.
     */
    private class LookupJoinsActionEventHandler extends AbstractEventHandler {
        @Override
        protected boolean canProcessEvent(Event event) {
            // One handler covers three actions; it matches when any of the three properties holds
            // its message type.
            return event.getProperty("RefreshLookupJoinsOfReplicationJobAction") instanceof RefreshLookupJoinsOfReplicationJobWebsocketMessage
                    || event.getProperty("RefreshLookupJoinsOfAllReplicationJobsAction") instanceof RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage
                    || event.getProperty("ClearLookupJoinCachesOfReplicationJobsAction") instanceof ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
        }

        @Override
        protected void processEvent(Event event) {
            // All three branches change the shared join cache under the moduleInstances lock, the
            // lock getLookupJoinsOfReplicationJob also uses.
            synchronized (moduleInstances) {
                Object refreshOne = event.getProperty("RefreshLookupJoinsOfReplicationJobAction");
                if (refreshOne instanceof RefreshLookupJoinsOfReplicationJobWebsocketMessage) {
                    String replicationJobId = ((RefreshLookupJoinsOfReplicationJobWebsocketMessage) refreshOne).getReplicationJobId();
                    LOGGER.info("Refreshing the lookup joins of the replication job '{}'.", replicationJobId);
                    // Only that job's joins are dropped; the next getLookupJoinsOfReplicationJob
                    // call rebuilds them from the job's current setting.
                    lookupJoinsByReplicationJobId.remove(replicationJobId);
                } else if (event.getProperty("RefreshLookupJoinsOfAllReplicationJobsAction") != null) {
                    LOGGER.info("Refreshing the lookup joins of all replication jobs.");
                    // Every job rebuilds its joins lazily on its next use.
                    lookupJoinsByReplicationJobId.clear();
                } else {
                    LOGGER.info("Clearing the lookup join caches of all replication jobs.");
                    // Reaches only joins that are already built; jobs with no cached joins are
                    // unaffected, and the join definitions themselves are kept.
                    for (LookupJoins lookupJoins : lookupJoinsByReplicationJobId.values()) {
                        lookupJoins.clearCache();
                    }
                }
            }
        }
    }

    /**
     * A replication job instance: its id and settings.
     */
    private static class ReplicationJobInstance extends AbstractModuleInstance {

        /**
         * The superclass takes its arguments in a different order: parent, configuration, then the
         * instance id.
         */
        ReplicationJobInstance(ReplicationModule parentModule, String instanceId, ModuleConfiguration configuration) {
            super(parentModule, configuration, instanceId);
        }
    }
}
