/*
 * Manages OpenSearch snapshot backups of the platform's indices, all kept in the repository named
 * by SNAPSHOTS_REPOSITORY_NAME. It lists, creates, deletes, activates over live aliased indices,
 * restores to free index names, streams as JSON and exports the configuration index. Each
 * operation on a named snapshot builds a fresh Snapshotter over the tracked OpenSearchService,
 * looks the snapshot up first and throws BackupNotFoundException when it is absent; changes are
 * then pushed to bpcadmin users over websocket under one of the four topic constants. Backup-job
 * calls are forwarded through the plugin manager, while the inner event handlers act on plugin
 * actions and touch BackupJobsManager only when this server is the master. A server-mode handler
 * adds or removes a Quartz cleanup job for the repository, and shutdownService releases jobs,
 * handlers and trackers.
 */
package de.solnotor.bpc.core.backup;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractRestoreBackupDoneEventHandler;
import de.solnotor.bpc.api.AbstractRestoreBackupStartEventHandler;
import de.solnotor.bpc.api.AbstractServerModeChangedEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BackupSetting;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.backup.BackupActivatedInfo;
import de.solnotor.bpc.api.backup.BackupJob;
import de.solnotor.bpc.api.backup.BackupRestoredInfo;
import de.solnotor.bpc.api.backup.BackupSnapshotInfo;
import de.solnotor.bpc.api.backup.SnapshotName;
import de.solnotor.bpc.api.backup.exception.BackupConflictException;
import de.solnotor.bpc.api.backup.exception.BackupCreationException;
import de.solnotor.bpc.api.backup.exception.BackupException;
import de.solnotor.bpc.api.backup.exception.BackupIndexNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupJobNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupNotFoundException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryCreationException;
import de.solnotor.bpc.api.backup.exception.BackupRepositoryNotFoundException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.IndexMigrationException;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.response.GlobalConfig;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceHandler;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.resource.response.SettingsBasedConfigImpl;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.core.service.QuartzSchedulerService;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Implements {@link BackupManager}.
 */
public class BackupManagerImpl implements BackupManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(BackupManagerImpl.class);

    /**
     * Websocket topics for bpcadmin users: CREATED is sent by both creation paths, DELETED by
     * deleteBackup with a single map and by the retention cleanup with a list of maps, ACTIVATED
     * by activateBackup and RESTORED by restoreBackup.
     */
    public static final String BACKUP_EVENT_TOPIC_CREATED = "de/solnotor/bpc/core/backup/backupCreated";
    public static final String BACKUP_EVENT_TOPIC_DELETED = "de/solnotor/bpc/core/backup/backupDeleted";
    public static final String BACKUP_EVENT_TOPIC_ACTIVATED = "de/solnotor/bpc/core/backup/backupActivated";
    public static final String BACKUP_EVENT_TOPIC_RESTORED = "de/solnotor/bpc/core/backup/backupRestored";

    /**
     * The name of the OpenSearch snapshot repository which is used by the {@link BackupManager}.
     */
    public static final String SNAPSHOTS_REPOSITORY_NAME = "bpc_backup";

    /**
     * Created and owned by this instance; the master-side event handlers read, delete and schedule
     * jobs through it, and shutdownService destroys it.
     */
    private final BackupJobsManager backupJobsManager;
    private final BundleContext bundleContext;
    /**
     * Trackers resolve their service on each getService call, so an absent service shows up as a
     * ServiceNotFoundException in the method that needed it rather than at construction; all of
     * them are stopped together in shutdownService.
     */
    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<OpenSearchBpcPluginManager> openSearchBpcPluginManagerTracker;
    private final BpcServicesTracker<QuartzSchedulerService> quartzSchedulerServiceTracker;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    /**
     * Holds every handler registered in the constructor so that shutdownService can remove them
     * with one call.
     */
    private final EventRegistration eventRegistration;

    public BackupManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // The jobs manager is assigned before any handler is registered, because the handlers read
        // this field as soon as events reach them.
        this.backupJobsManager = new BackupJobsManager(bundleContext);
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.openSearchBpcPluginManagerTracker = new BpcServicesTracker<>(bundleContext, OpenSearchBpcPluginManager.class);
        this.quartzSchedulerServiceTracker = new BpcServicesTracker<>(bundleContext, QuartzSchedulerService.class);
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);

        eventRegistration = new EventRegistration(bundleContext);
        // Re-registers the snapshot repository whenever the "backupRepository" setting of the
        // "_core" module changes, so later snapshots use the new definition.
        eventRegistration.forModuleUpdatedEvents("_core", "backupRepository", new BackupRepositoryUpdatedEventHandler());
        // All four plugin handlers are registered for the same kind of event; each accepts only
        // events carrying its own action property name, so one plugin event reaches the matching
        // handler.
        eventRegistration.forOpenSearchPluginEvents(new GetBackupJobInfosActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new DeleteBackupJobActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new StartBackupJobActionEventHandler());
        eventRegistration.forOpenSearchPluginEvents(new ScheduleBackupJobActionEventHandler());
        // Adds or removes the repository cleanup job when this server becomes master or slave.
        eventRegistration.forServerModeChangedEvents(new MasterOrSlaveModeChangedEventHandler());

    }

    /**
     * Returns the context given to the constructor, as required by BpcService.
     */
    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");

        try {
            // Removes every job in the "backup_repository_cleanup" group, the group
            // scheduleBpcBackupRepositoryCleanupJob uses; a failure is only logged so the
            // remaining release steps still run.
            quartzSchedulerServiceTracker.getService().deleteAllJobsOfGroup("backup_repository_cleanup");
        } catch (Exception ex) {
            LOGGER.error("Error deleting the scheduled backup repository cleanup jobs.", ex);
        }

        // After the Quartz jobs, the jobs manager, the handler registrations and finally the
        // trackers are released, in that order.
        backupJobsManager.destroy();
        eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Master status comes from the CoreModule; if the module manager or the module cannot be
     * found, the server counts as not master, so the handlers that gate on this skip their work or
     * reply with null instead of failing.
     */
    private boolean isMasterServer() {
        LOGGER.debug("isMasterServer");

        try {
            return moduleManagerTracker.getService()
                .getModuleByClass(CoreModule.class)
                .isMasterServer();
        } catch (ServiceNotFoundException ex) {
            // This should normally not occur.
            return false;
        } catch (ModuleNotFoundException ex) {
            // This should normally not occur.
            return false;
        }
    }

    @Override
    public boolean isInitialized() {
        // Initialization state is that of the owned BackupJobsManager.
        return backupJobsManager != null && backupJobsManager.isInitialized();
    }

    /**
     * {@inheritDoc}
     * <br>
     * The backup job infos are retrieved from the master server.
     */
    @Override
    public BackupJobInfosDTO getBackupJobInfos() throws ServiceNotFoundException {
        LOGGER.debug("getBackupJobInfos");

        // The job infos come from the master server through the plugin manager; nothing is read
        // from this server's own BackupJobsManager here.
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        return openSearchBpcPluginManager.getBackupJobInfosFromMasterServer();
    }

    /**
     * {@inheritDoc}
     * <br>
     * The backup job identifiers are retrieved from the master server.
     */
    @Override
    public Set<String> getIdentifiersOfBackupJobs() throws ServiceNotFoundException {
        LOGGER.debug("getIdentifiersOfBackupJobs");

        // Same master round trip as getBackupJobInfos, keeping just the identifiers of the
        // returned infos.
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        BackupJobInfosDTO backupJobInfosFromMasterServer = openSearchBpcPluginManager.getBackupJobInfosFromMasterServer();
        return backupJobInfosFromMasterServer.getBackupJobIdentifiers();
    }

    /**
     * {@inheritDoc}
     * <br>
     * The schedule action is sent to the master server.
     */
    @Override
    public void scheduleBackupJobs(List<BackupJobScheduleActionEntryDTO> entries) throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.info("scheduleBackupJobs entries=...");

        // Any value returned by the send is not used, so problems while the entries are applied on
        // the master are not reported back to this caller.
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        openSearchBpcPluginManager.sendScheduleBackupJobsAction(entries);
    }

    /**
     * {@inheritDoc}
     * <br>
     * The delete action is sent to the master server.
     */
    @Override
    public void deleteBackupJob(String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException {
        LOGGER.debug("deleteBackupJob backupJobIdentifier={}", backupJobIdentifier);

        // Any value returned by the send is not used; the caller learns nothing about whether the
        // job existed on the master.
        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();
        openSearchBpcPluginManager.sendDeleteBackupJobAction(backupJobIdentifier);
    }

    /**
     * {@inheritDoc}
     * <br>
     * The start action is sent to the master server.
     */
    @Override
    public BackupSnapshotInfo startBackupJob(String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException, SystemException {
        LOGGER.debug("startBackupJob backupJobIdentifier={}", backupJobIdentifier);

        OpenSearchBpcPluginManager openSearchBpcPluginManager = openSearchBpcPluginManagerTracker.getService();

        // Unlike schedule and delete, the start action waits for a reply DTO that carries either
        // the created snapshot's info or the master's error in response-map form.
        BackupSnapshotInfoDTO backupSnapshotInfoDTOFromBpcMasterServer = openSearchBpcPluginManager.sendStartBackupJobAction(backupJobIdentifier);

        if (!backupSnapshotInfoDTOFromBpcMasterServer.hasException()) {
            // On success the DTO from the master is wrapped into the local BackupSnapshotInfo
            // implementation.
            return new BackupSnapshotInfoImpl(backupSnapshotInfoDTOFromBpcMasterServer);
        }

        /*
        An exception occurred at the master server.
        Convert the error response back to a system exception and throw it.
        */
        Map<String, Object> exceptionAsResponseMap = backupSnapshotInfoDTOFromBpcMasterServer.getExceptionAsResponseMap();
        // The error response is turned back into a SystemException, resolving its error code
        // against CoreErrorCode and BpcErrorCode, and thrown so the caller sees the master's
        // failure as if it happened locally.
        throw errorResponseServiceTracker.getService().createSystemExceptionFromErrorResponse(
                exceptionAsResponseMap, List.of(CoreErrorCode.class, BpcErrorCode.class));
    }

    @Override
    public List<BackupSnapshotInfo> getAllBackups() throws ServiceNotFoundException, BackupRepositoryNotFoundException, OpenSearchRelatedException {
        LOGGER.info("getAllBackups");

        OpenSearchService oss = openSearchServiceTracker.getService();
        Snapshotter snapshotter = new Snapshotter(oss);
        // Lists every snapshot in the backup repository, across all backup jobs and manual
        // backups.
        List<BackupSnapshotInfo> snapshotInfos = snapshotter.getAllSnapshots(SNAPSHOTS_REPOSITORY_NAME);

        SnapshotIndexModelVersionManager snapshotIndexModelVersionManager = new SnapshotIndexModelVersionManager(oss);
        // Adds the index model version to each info; the list is returned in the order the
        // Snapshotter gave it, and sortSnapshotInfosByStartTime can order it by start time.
        snapshotIndexModelVersionManager.setModelVersionsTo(snapshotInfos);

        return snapshotInfos;
    }

    @Override
    public BackupSnapshotInfo getBackupInfo(String snapshotNameAsString)
        throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("getBackupInfo snapshotNameAsString={}", snapshotNameAsString);

        OpenSearchService oss = openSearchServiceTracker.getService();
        // The name string is parsed into a SnapshotName; its asString form is what exception
        // messages and notifications carry.
        SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
        Snapshotter snapshotter = new Snapshotter(oss);
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

        // A null info means the repository has no snapshot of that name.
        if (snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
        }

        SnapshotIndexModelVersionManager snapshotIndexModelVersionManager = new SnapshotIndexModelVersionManager(oss);
        // Attaches the model version so callers can see which index model the snapshot was taken
        // with.
        snapshotIndexModelVersionManager.setModelVersionTo(snapshotInfo);

        return snapshotInfo;
    }

    /**
     * {@inheritDoc}
     * <br>
     * <u>Cluster setup:</u> this method is always executed on this server.
     * It does not matter, if it is the master server, slave server or standalone server.
     */
    @Override
    public BackupSnapshotInfo createBackup(SnapshotName snapshotName, Set<String> indicesToBackup)
        throws BackupRepositoryNotFoundException, BackupRepositoryCreationException, BackupCreationException,
        ServiceNotFoundException, ModuleNotFoundException, OpenSearchRelatedException {
        LOGGER.info("createBackup snapshotName={}, indicesToBackup={}", snapshotName, indicesToBackup);

        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        Snapshotter snapshotter = new Snapshotter(oss);

        // Check if the snapshot repository was registered in OpenSearch.
        checkIfBackupRepositoryExistsAndCreateIfNot(snapshotter);

        // The requested indices are passed through unchanged; a null result is reported as
        // BackupCreationException, unlike createBackupForBackupJob, which returns null in that
        // case.
        BackupSnapshotInfo snapshotInfo = snapshotter.createSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName, indicesToBackup);

        if (snapshotInfo == null) {
            throw new BackupCreationException(snapshotName.asString());
        }

        SnapshotIndexModelVersionManager snapshotIndexModelVersionManager = new SnapshotIndexModelVersionManager(oss);
        // The model version is cached for the new snapshot and set on the returned info, so
        // callers get it without another lookup.
        Integer indexModelVersion = snapshotIndexModelVersionManager.addIndexModelVersionToCache(snapshotInfo);
        snapshotInfo.setIndexModelVersion(indexModelVersion);

        // Sent after the version is set, so the websocket payload already includes the model
        // version.
        clientSessionManager.sendToUserRolesByWebsocketAsync(
            SetUtil.setOf("bpcadmin"),
            BACKUP_EVENT_TOPIC_CREATED,
            JsonUtil.convertPojoToMap(snapshotInfo)
        );

        return snapshotInfo;
    }

    /**
     * Creates a backup if needed, see {@link BackupJob#isItTimeToCreateABackup()}.
     * After the new backup creation, the backups whose retention period has been exceeded are deleted.
     *
     * @return The {@link BackupSnapshotInfo} of the created backup or <b>null</b> if a backup creation was not necessary.
     */
    @Override
    public BackupSnapshotInfo createBackupForBackupJob(BackupJob backupJob)
        throws BackupRepositoryNotFoundException, BackupRepositoryCreationException, ServiceNotFoundException,
        ModuleNotFoundException, OpenSearchRelatedException {
        LOGGER.info("createBackupForBackupJob backupJob={}", backupJob);

        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        String backupJobIdentifier = backupJob.getBackupJobIdentifier();
        Snapshotter snapshotter = new Snapshotter(oss);

        // Check if the snapshot repository was registered in OpenSearch.
        checkIfBackupRepositoryExistsAndCreateIfNot(snapshotter);

        // Only snapshots whose names start with this job's prefix are considered, so timing and
        // retention of one job ignore the snapshots of other jobs and manual backups.
        List<BackupSnapshotInfo> snapshots = snapshotter.getAllSnapshotsWithPrefix(SNAPSHOTS_REPOSITORY_NAME, backupJob.getSnapshotNamePrefix());

        if (snapshots != null && !snapshots.isEmpty()) {
            // The newest start time among the job's snapshots becomes the job's latest-backup
            // timestamp; with no snapshots it is set to 0 below.
            long timestampOfLatestBackup = snapshotter.getTimestampOfLatestSnapshot(snapshots);

            LOGGER.info("{}: Snapshots exist; date of latest:{}", backupJobIdentifier, new Date(timestampOfLatestBackup));
            backupJob.setTimestampOfLatestBackup(timestampOfLatestBackup);
        }
        else {
            LOGGER.info("{}: No snapshots exist", backupJobIdentifier);
            backupJob.setTimestampOfLatestBackup(0L);
        }

        // The timestamp is refreshed before this check, so a disabled job still learns its latest
        // backup time; returning here also skips the retention cleanup, so a disabled job deletes
        // no old snapshots.
        if (!backupJob.getBackupSetting().isEnabled()) {
            LOGGER.info("{}: Skipping backup job execution ... job is disabled.", backupJobIdentifier);
            return null;
        }

        BackupSnapshotInfo snapshotInfo = null;

        // The job decides from its latest-backup timestamp whether a backup is due.
        if (backupJob.isItTimeToCreateABackup()) {
            LOGGER.info("{}: Snapshot must be created", backupJobIdentifier);
            // The new name comes from the job and so carries its prefix, which is how the next run
            // finds this snapshot again.
            snapshotInfo = snapshotter.createSnapshot(
                SNAPSHOTS_REPOSITORY_NAME, backupJob.createNewSnapshotName(),
                backupJob.getBackupSetting().getIndicesToBackup());

            // A null snapshot leaves the timestamp, the audit log and the notification untouched;
            // the retention cleanup below still runs.
            if (snapshotInfo != null) {
                // The new snapshot's start time replaces the timestamp set from the older
                // snapshots.
                backupJob.setTimestampOfLatestBackup(snapshotInfo.getStartTimeInMillis());

                SystemAuditLog.info("BackupCreated", "Backup with the snapshot name '" + snapshotInfo.getSnapshotName() + "' created");

                SnapshotIndexModelVersionManager snapshotIndexModelVersionManager = new SnapshotIndexModelVersionManager(oss);
                Integer indexModelVersion = snapshotIndexModelVersionManager.addIndexModelVersionToCache(snapshotInfo);
                snapshotInfo.setIndexModelVersion(indexModelVersion);

                clientSessionManager.sendToUserRolesByWebsocketAsync(
                    SetUtil.setOf("bpcadmin"),
                    BACKUP_EVENT_TOPIC_CREATED,
                    JsonUtil.convertPojoToMap(snapshotInfo)
                );
            }
        }
        else {
            LOGGER.info("{}: Creating a snapshot is not necessary at the moment", backupJobIdentifier);
        }

        // Retention works on the list read before the creation, so the snapshot created in this
        // run is never among the candidates; the keep duration is given in seconds.
        List<BackupSnapshotInfo> deletedSnapshots = snapshotter.deleteOldSnapshots(
            SNAPSHOTS_REPOSITORY_NAME, snapshots, backupJob.getBackupSetting().getKeepBackupsDurationInSeconds()
        );

        // All deleted snapshots are audited one by one, dropped from the model-version cache in
        // one call and announced in a single websocket message whose payload is a list of maps.
        if (!deletedSnapshots.isEmpty()) {
            Set<SnapshotName> namesOfDeletedSnapshots = new HashSet<>();
            List<Map<String, Object>> websocketMessageContent = new ArrayList<>();

            for (BackupSnapshotInfo deletedSnapshot : deletedSnapshots) {
                SystemAuditLog.info("BackupDeleted", "Backup with the snapshot name '" + deletedSnapshot.getSnapshotName() + "' deleted");

                namesOfDeletedSnapshots.add(deletedSnapshot.getSnapshotName());
                websocketMessageContent.add(JsonUtil.convertPojoToMap(deletedSnapshot));
            }

            SnapshotIndexModelVersionManager snapshotIndexModelVersionManager = new SnapshotIndexModelVersionManager(oss);
            snapshotIndexModelVersionManager.deleteIndexModelVersionsFromCache(namesOfDeletedSnapshots);

            clientSessionManager.sendToUserRolesByWebsocketAsync(
                SetUtil.setOf("bpcadmin"),
                BACKUP_EVENT_TOPIC_DELETED,
                websocketMessageContent
            );
        }

        // Null when the job is disabled, when no backup was due, or when the Snapshotter returned
        // no info.
        return snapshotInfo;
    }

    private void checkIfBackupRepositoryExistsAndCreateIfNot(Snapshotter snapshotter)
        throws BackupRepositoryCreationException, ServiceNotFoundException, ModuleNotFoundException {
        LOGGER.info("checkIfBackupRepositoryExistsAndCreateIfNot snapshotter=...");

        /*
        Check if the snapshot repository was registered in OpenSearch.
        If not, read the snapshot repository from the setting and create it.
         */
        try {
            // The repository is created lazily from the core module's "backupRepository" setting,
            // whose value is used as the repository definition map.
            if (!snapshotter.existsBackupRepository(SNAPSHOTS_REPOSITORY_NAME)) {
                CoreModule coreModule = moduleManagerTracker.getService().getModuleByClass(CoreModule.class);
                Setting backupRepositorySetting = coreModule.getConfiguration().getSetting("backupRepository");
                Map<String, Object> backupRepositoryDefinition = backupRepositorySetting.getSettingValue().asMap();
                snapshotter.createBackupRepository(SNAPSHOTS_REPOSITORY_NAME, backupRepositoryDefinition);
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BackupRepositoryCreationException(SNAPSHOTS_REPOSITORY_NAME, ex);
        }
    }

    @Override
    public BackupSnapshotInfo deleteBackup(String snapshotNameAsString)
        throws BackupRepositoryNotFoundException, BackupNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("deleteBackup snapshotNameAsString={}", snapshotNameAsString);

        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
        Snapshotter snapshotter = new Snapshotter(oss);
        // Looked up first so a missing snapshot yields BackupNotFoundException and so the info is
        // still available for the notification after deletion.
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

        if (snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
        }

        snapshotter.deleteSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

        SnapshotIndexModelVersionManager snapshotIndexModelVersionManager = new SnapshotIndexModelVersionManager(oss);
        // The cached model version is removed only after the snapshot itself was deleted.
        snapshotIndexModelVersionManager.deleteIndexModelVersionFromCache(snapshotName);

        // The payload is the info read before deletion, as a single map.
        clientSessionManager.sendToUserRolesByWebsocketAsync(
            SetUtil.setOf("bpcadmin"),
            BACKUP_EVENT_TOPIC_DELETED,
            JsonUtil.convertPojoToMap(snapshotInfo)
        );

        return snapshotInfo;
    }

    /**
     * For all indices in the snapshot, apply the following logic.
     * <ol>
     *     <li>
     *         If the index has no alias, an existing index with the same name is deleted and the index of the backup is restored.
     *     </li>
     *     <li>
     *         If there exists no index with the alias, the index of the backup is restored and the alias is added to it.
     *     </li>
     *     <li>
     *         If there exists one index with the alias, the index of the backup is restored (to a new index name if needed),<br>
     *         the alias is moved to the restored index and the previously existing index is closed.
     *     </li>
     *     <li>
     *         If there exists more than one index with the alias, an exception is thrown.<br>
     *         This should normally not occur.
     *     </li>
     * </ol>
     *
     * @param snapshotNameAsString The name of the snapshot to activate (restore).
     *                             This can be the result value of {@link SnapshotName#asString()}.
     *
     * @return The {@link BackupActivatedInfo} instance.
     *
     * @throws BackupRepositoryNotFoundException
     * @throws BackupNotFoundException
     * @throws BackupConflictException
     * @throws BackupIndexNotFoundException
     * @throws ServiceNotFoundException
     * @throws OpenSearchRelatedException
     */
    @Override
    public BackupActivatedInfo activateBackup(String snapshotNameAsString)
        throws BackupRepositoryNotFoundException, BackupNotFoundException, BackupConflictException,
        BackupIndexNotFoundException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("activateBackup snapshotNameAsString={}", snapshotNameAsString);

        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
        Snapshotter snapshotter = new Snapshotter(oss);
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

        if (snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
        }

        // The model-version check applies only to snapshots that contain the configuration index.
        if (snapshotInfo.isBpcConfigurationIndex()) {
            SnapshotIndexModelVersionManager snapshotIndexModelVersionManager = new SnapshotIndexModelVersionManager(oss);
            snapshotIndexModelVersionManager.setModelVersionTo(snapshotInfo);

            // If no model version is known for the snapshot, the check is skipped and activation
            // goes on; the error details name the snapshot's version, the lowest supported one and
            // the one of this core.
            if (snapshotInfo.hasIndexModelVersion() && !snapshotInfo.isBpcConfigurationIndexRestorable()) {
                throw new BackupConflictException(
                    CoreErrorCode.BACKUP_ACTIVATION_FAILED,
                    "Backup activation failed. The model version of the bpc-configuration index to restore does not fit.",
                    MapUtil.mapOf(
                        "modelVersionOfIndexToRestore", snapshotInfo.getIndexModelVersion(),
                        "lowestSupportedModelVersion", getLowestSupportedModelVersionOfBpcConfigurationIndex(),
                        "modelVersionOfThisCoreVersion", getModelVersionOfBpcConfigurationIndexForThisCoreVersion(),
                        "snapshot", snapshotName
                    )
                );
            }
        }

        // The order of this list sets the order of restore, of the summary and of the alias list
        // sent in the events.
        List<String> backupIndexNames = snapshotInfo.getIndices();

        // Check if the indices to restore are consistent.
        for (String index : backupIndexNames) {
            // Runs before any event is sent or index is touched, so an alias held by more than one
            // live index aborts with nothing changed; indices without an alias are not checked
            // here.
            String aliasOfIndex = oss.aliasFromBpcIndexName(index);
            if (aliasOfIndex != null) {
                Set<String> existingIndexNames = oss.getIndexNamesWithAlias(aliasOfIndex);

                if (existingIndexNames.size() > 1) {
                    throw new BackupConflictException(
                        CoreErrorCode.BACKUP_ACTIVATION_FAILED,
                        "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                        MapUtil.mapOf(
                            "numberOfIndicesWithAlias", existingIndexNames.size(),
                            "alias", aliasOfIndex,
                            "indexNames", "" + Arrays.asList(existingIndexNames.toArray(new String[0])),
                            "snapshot", snapshotName
                        )
                    );
                }
            }
        }

        // One entry per backup index in the same order: its alias, or the index name itself when
        // it has none; this list goes into both restore events.
        List<String> aliasesOfBackupIndices = new ArrayList<>();

        for (String backupIndexName : backupIndexNames) {
            String aliasOfBackupIndexName = oss.aliasFromBpcIndexName(backupIndexName);

            if (aliasOfBackupIndexName != null) {
                aliasesOfBackupIndices.add(aliasOfBackupIndexName);
            }
            else {
                aliasesOfBackupIndices.add(backupIndexName);
            }
        }

        boolean bpcConfigurationIndexRestored = false;
        List<Map<String, Object>> summary = new ArrayList<>();

        // A failed start event does not stop the activation; it only suppresses the matching done
        // event.
        boolean startEventSent = sendBackupRestoreStartEvent(snapshotName, aliasesOfBackupIndices, backupIndexNames);

        try {
            // Wait 2 seconds after sending the restore start event.
            try {
                // An interruption during the wait is ignored and the activation continues.
                Thread.sleep(2000);
            } catch (Exception ex) {
            }

            // Each summary entry records the backup index, its alias if any and the index it was
            // restored to; it is added only at the end of a successful iteration.
            for (String backupIndexName : backupIndexNames) {
                Map<String, Object> summaryEntry = new HashMap<>();
                summaryEntry.put("backupIndexName", backupIndexName);

                String aliasOfIndex = oss.aliasFromBpcIndexName(backupIndexName);
                if (aliasOfIndex != null) {
                    summaryEntry.put("alias", aliasOfIndex);

                    // Checked again at restore time; a conflict found here throws after earlier
                    // indices were already restored, and the finally block still sends the done
                    // event with the partial summary.
                    Set<String> existingIndexNames = oss.getIndexNamesWithAlias(aliasOfIndex);

                    if (existingIndexNames.size() > 1) {
                        throw new BackupConflictException(
                            CoreErrorCode.BACKUP_ACTIVATION_FAILED,
                            "Backup activation failed due to inconsistency. There are ${numberOfIndicesWithAlias} indices with the alias '${alias}': ${indexNames}",
                            MapUtil.mapOf(
                                "numberOfIndicesWithAlias", existingIndexNames.size(),
                                "alias", aliasOfIndex,
                                "indexNames", "" + Arrays.asList(existingIndexNames.toArray(new String[0])),
                                "snapshot", snapshotName
                            )
                        );
                    }

                    String newIndexName;

                    // The backup's own index name is reused only when no index of that name
                    // exists; otherwise a new name is generated for the alias, so a live index
                    // that the snapshot also contains is not overwritten.
                    if (oss.existsIndex(backupIndexName)) {
                        newIndexName = oss.newIndexNameForAlias(aliasOfIndex);
                    }
                    else {
                        newIndexName = backupIndexName;
                    }

                    LOGGER.info("Activating backup index '{}' to new index '{}'", backupIndexName, newIndexName);
                    snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, newIndexName, false);
                    summaryEntry.put("restoredToIndexName", newIndexName);

                    // With exactly one live index the alias moves to the restored index and the
                    // old one is closed, not deleted, so its data stays on the cluster; with none,
                    // the alias is simply added.
                    if (existingIndexNames.size() == 1) {
                        String currentIndexName = existingIndexNames.iterator().next();
                        oss.moveAlias(currentIndexName, newIndexName);
                        oss.closeIndex(currentIndexName);
                    }
                    else if (existingIndexNames.size() == 0) {
                        oss.addAliasToIndex(aliasOfIndex, newIndexName);
                    }

                    // Alias names are compared without regard to case; these three aliases get
                    // their index migrated after the restore.
                    if ("bpc-configuration".equalsIgnoreCase(aliasOfIndex)) {
                        bpcConfigurationIndexRestored = true;

                        // A failed migration is logged and the activation keeps the index as
                        // restored.
                        try {
                            BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(oss);
                            indicesMigrator.migrateBpcConfigurationIndex();
                        } catch (IndexMigrationException ex) {
                            LOGGER.error("Could not migrate the '" + aliasOfIndex + "' index", ex);
                        }

                        try {
                            // All modules are reloaded so they read the restored configuration; a
                            // SettingException is logged and activation continues, while other
                            // failures propagate.
                            moduleManagerTracker.getService().reloadAllModules();
                        } catch (SettingException ex) {
                            // Caught so that the backup restore can be completed.
                            LOGGER.error("Could not reload all modules due to a setting problem.", ex);
                        }
                    }
                    else if ("bpc-notification".equalsIgnoreCase(aliasOfIndex)) {
                        try {
                            BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(oss);
                            indicesMigrator.migrateBpcNotificationIndex();
                        } catch (IndexMigrationException ex) {
                            LOGGER.error("Could not migrate the '" + aliasOfIndex + "' index", ex);
                        }
                    }
                    else if ("bpc-auditlog".equalsIgnoreCase(aliasOfIndex)) {
                        try {
                            BpcIndicesMigrator indicesMigrator = new BpcIndicesMigrator(oss);
                            indicesMigrator.migrateBpcAuditlogIndex();
                        } catch (IndexMigrationException ex) {
                            LOGGER.error("Could not migrate the '" + aliasOfIndex + "' index", ex);
                        }
                    }
                } else {
                    // Without an alias there is nothing to switch, so a live index of the same
                    // name is deleted and the backup is restored in its place, with no migration.
                    if (oss.existsIndex(backupIndexName)) {
                        oss.deleteIndex(backupIndexName);
                    }

                    LOGGER.info("Activating backup index '{}", backupIndexName);
                    snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, backupIndexName, false);
                    summaryEntry.put("restoredToIndexName", backupIndexName);
                }
                summary.add(summaryEntry);
            }
        } finally {
            // Runs whether the loop finished or threw, so listeners of the start event always get
            // a matching done event when the start event was sent.
            if (startEventSent) {
                sendBackupRestoreDoneEvent(snapshotName, aliasesOfBackupIndices, summary);
            }
        }

        // The flag reports whether the configuration index was among the restored indices, for
        // callers that must reload configuration.
        BackupActivatedInfo backupActivatedInfo = new BackupActivatedInfoImpl(snapshotName.asString(), bpcConfigurationIndexRestored);

        clientSessionManager.sendToUserRolesByWebsocketAsync(
            SetUtil.setOf("bpcadmin"),
            BACKUP_EVENT_TOPIC_ACTIVATED,
            MapUtil.mapOf(
                "BackupName", backupActivatedInfo.getBackupName(),
                "BpcConfigurationIndex", backupActivatedInfo.isBpcConfigurationIndex()
            )
        );

        /*
        If a backup of the bpc-configuration index was activated,
        notify the other servers by a broadcast message.
         */
        if (bpcConfigurationIndexRestored) {
            // The broadcast carries this server's UUID, read by casting to EventManagerImpl, so
            // the event manager must be that class; the message type is
            // "BpcConfigurationIndexRestored" with no payload.
            EventManager eventManager = eventManagerTracker.getService();

            BroadcastWebsocketMessage broadcastWebsocketMessage = new BroadcastWebsocketMessage(
                ((EventManagerImpl) eventManager).getServerUUID(), LocalDateTime.now(), "BpcConfigurationIndexRestored", null);
            // Fired on the plugin's broadcast topic with the message under the "msg" property.
            eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-broadcast-message-to-all", "msg", broadcastWebsocketMessage);
        }

        return backupActivatedInfo;
    }

    private boolean sendBackupRestoreStartEvent(SnapshotName snapshotName,
                                                List<String> aliasesOfBackupIndices, List<String> backupIndexNames) {
        // Returns whether the event could be fired; failures are logged as warnings and never
        // interrupt the activation.
        try {
            eventManagerTracker.getService()
                .fireEvent("de/solnotor/bpc/core/backup/restore/start", new AbstractRestoreBackupStartEventHandler.RestoreBackupStartEvent(
                    snapshotName.asString(), aliasesOfBackupIndices, backupIndexNames));
            return true;
        } catch (Exception ex) {
            LOGGER.warn("Failed to send the backup restore start event.", ex);
            return false;
        }
    }

    private boolean sendBackupRestoreDoneEvent(SnapshotName snapshotName,
                                               List<String> aliasesOfBackupIndices, List<Map<String, Object>> summary) {
        // Carries the summary of the indices that completed; failures are logged as warnings only.
        try {
            eventManagerTracker.getService()
                .fireEvent("de/solnotor/bpc/core/backup/restore/done", new AbstractRestoreBackupDoneEventHandler.RestoreBackupDoneEvent(
                    snapshotName.asString(), aliasesOfBackupIndices, summary));
            return true;
        } catch (Exception ex) {
            LOGGER.warn("Failed to send the backup restore done event.", ex);
            return false;
        }
    }

    /**
     * Restores the indices of a snapshot.
     * <br>
     * A snapshot with a single index is restored to the given index name or, if none is given, to the name of the backup index.
     * If an index to restore to already exists, a {@link BackupConflictException} is thrown.
     *
     * @param snapshotNameAsString The name of the snapshot to restore.
     *                             This can be a result value of {@link SnapshotName#asString()}.
     * @param givenIndexName       The index name to restore a single index snapshot to; may be null or empty.
     *
     * @return The {@link BackupRestoredInfo} instance.
     *
     * @throws BackupNotFoundException
     * @throws BackupConflictException
     * @throws BackupException
     * @throws ServiceNotFoundException
     * @throws OpenSearchRelatedException
     */
    @Override
    public BackupRestoredInfo restoreBackup(String snapshotNameAsString, String givenIndexName)
        throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException,
        OpenSearchRelatedException {
        LOGGER.info("restoreBackup snapshotNameAsString={}, givenIndexName={}", snapshotNameAsString, givenIndexName);

        OpenSearchService oss = openSearchServiceTracker.getService();
        ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
        SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
        Snapshotter snapshotter = new Snapshotter(oss);
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

        if (snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
        }

        // Snapshots with one index take the path that honours givenIndexName; every other count,
        // zero included, takes the all-indices path below.
        List<String> indices = snapshotInfo.getIndices();

        if (indices.size() == 1) {
            String backupIndexName = indices.get(0);
            // A null or empty givenIndexName means restoring under the backup's own index name.
            String restoreToIndexName = StringUtil.isNullOrEmpty(givenIndexName) ? backupIndexName : givenIndexName;

            // An existing target is never overwritten; the caller must pick a free name or remove
            // the index first.
            if (oss.existsIndex(restoreToIndexName)) {
                throw new BackupConflictException(
                    CoreErrorCode.BACKUP_RESTORE_FAILED,
                    "Restore not possible. There is already an index with the name '${index}'.",
                    MapUtil.mapOf("index", restoreToIndexName)
                );
            }

            LOGGER.info("Restoring backup index: {} to new index {}", backupIndexName, restoreToIndexName);
            // An OpenSearchRelatedException from this single-index restore propagates as is,
            // unlike the all-indices path, which wraps it.
            snapshotter.restoreSingleSnapshotIndex(SNAPSHOTS_REPOSITORY_NAME, snapshotName, backupIndexName, restoreToIndexName, false);

            BackupRestoredInfo backupRestoredInfo = new BackupRestoredInfoImpl(snapshotName.asString(), backupIndexName, restoreToIndexName);

            clientSessionManager.sendToUserRolesByWebsocketAsync(
                SetUtil.setOf("bpcadmin"),
                BACKUP_EVENT_TOPIC_RESTORED,
                MapUtil.mapOf(
                    "BackupName", backupRestoredInfo.getBackupName(),
                    "RestoredFromIndex", backupRestoredInfo.getRestoredFromIndex(),
                    "RestoredToIndex", backupRestoredInfo.getRestoredToIndex()
                )
            );

            return backupRestoredInfo;
        }

        // givenIndexName is ignored here; all indices are restored under their original names, and
        // the first name already in use aborts the restore before anything is written.
        for (String index : indices) {
            if (oss.existsIndex(index)) {
                throw new BackupConflictException(
                    CoreErrorCode.BACKUP_RESTORE_FAILED,
                    "Restore not possible. There is already an index with the name '${index}'.",
                    MapUtil.mapOf("index", index)
                );
            }
        }

        try {
            // Only an OpenSearchRelatedException from this call is wrapped into a BackupException
            // with the restore-failed code.
            snapshotter.restoreAllSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, false);
            BackupRestoredInfo backupRestoredInfo = new BackupRestoredInfoImpl(snapshotName.asString());

            clientSessionManager.sendToUserRolesByWebsocketAsync(
                SetUtil.setOf("bpcadmin"),
                BACKUP_EVENT_TOPIC_RESTORED,
                MapUtil.mapOf(
                    "BackupName", backupRestoredInfo.getBackupName()
                )
            );

            return backupRestoredInfo;
        } catch (OpenSearchRelatedException ex) {
            throw new BackupException(
                CoreErrorCode.BACKUP_RESTORE_FAILED,
                "Could not restore the indices of the snapshot '${snapshotName}'.",
                MapUtil.mapOf("snapshotName", snapshotName),
                ex
            );
        }
    }

    /**
     * This method restores the snapshot to temporary indices and creates a json file with all index contents when the {@link StreamingOutput} is used.<br>
     * When the {@link StreamingOutput} was processed, the temporary indices will be deleted.
     *
     * @param snapshotNameAsString The name of the snapshot to restore.
     *                             This can be a result value of {@link SnapshotName#asString()}.
     *
     * @return The {@link StreamingOutput} instance for the download stream.
     *
     * @throws BackupNotFoundException
     * @throws BackupConflictException
     * @throws BackupException
     * @throws ServiceNotFoundException
     * @throws OpenSearchRelatedException
     */
    @Override
    public StreamingOutput downloadSnapshotContent(String snapshotNameAsString)
        throws BackupNotFoundException, BackupConflictException, BackupException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("downloadSnapshotContent snapshotNameAsString={}", snapshotNameAsString);

        OpenSearchService oss = openSearchServiceTracker.getService();
        SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);
        Snapshotter snapshotter = new Snapshotter(oss);
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

        if (snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
        }

        List<String> indices = snapshotInfo.getIndices();
        // Gives every snapshot index a temporary name made of a shared prefix and the original
        // name.
        TemporaryIndices temporaryIndices = new TemporaryIndices(oss, indices);

        // Refuses to start if any temporary name is taken, so an existing index is neither
        // overwritten nor deleted later by deleteAll.
        if (temporaryIndices.existsAtLeastOneOfThem()) {
            throw new BackupConflictException(
                CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                "Download not possible. There is already an index with the temporary name '${index}'.",
                MapUtil.mapOf("index", temporaryIndices.getNameOfExistingTmpIndex())
            );
        }

        LOGGER.info("Temporary restoring backup indices ...");

        try {
            // The rename pattern captures the whole index name and prepends the prefix; an index
            // "bpc-auditlog" is restored as the prefix followed by "bpc-auditlog".
            snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", temporaryIndices.getPrefix() + "$1", false);
        } catch (Exception ex) {
            // Deletes whatever was partially restored before reporting the failure, so failed
            // downloads leave no temporary indices behind.
            temporaryIndices.deleteAll();
            throw new BackupException(
                CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                "Download not possible. Could not restore the content to temporary indices.",
                ex
            );
        }

        // The restore happens now, but reading happens only when the framework calls write; the
        // temporary indices are kept until that call ends.
        return new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {

                // The mapper is borrowed from a shared pool and must go back to it in the finally
                // block.
                ObjectMapper mapper = ObjectMapperPool.getInstance().take();

                int i = 0;

                // The output is a JSON array with one object per index, each holding "index" and a
                // "data" array of document sources.
                try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream))) {
                    bw.write("[");
                    bw.newLine();

                    for (String tmpIndexName : temporaryIndices) {
                        // The original index name, not the temporary one, goes into the output.
                        String indexName = temporaryIndices.getIndexName(tmpIndexName);

                        // Match-all search paged 500 hits at a time through the scroll iterator.
                        final var searchReq = new SearchRequest()
                            .indices(tmpIndexName)
                            .source(new SearchSourceBuilder()
                                .size(500)
                                .query(QueryBuilders.matchAllQuery())
                            );

                        bw.write("  {");
                        bw.newLine();
                        bw.write("    \"index\": \"" + indexName + "\"");
                        bw.write(",");
                        bw.newLine();
                        bw.write("    \"data\": ");
                        bw.write("[");
                        bw.newLine();

                        int rowIdx = 0;

                        // try-with-resources closes the scroll iterator even when writing fails.
                        try (SearchScrollIterator searchScrollIterator = new SearchScrollIterator(oss, searchReq)) {

                            while (searchScrollIterator.hasNext()) {
                                SearchHits searchHits = searchScrollIterator.next();

                                for (SearchHit hit : searchHits) {
                                    Map<String, Object> sourceValues = hit.getSourceAsMap();

                                    bw.write("      ");
                                    bw.write(mapper.writeValueAsString(sourceValues));
                                    rowIdx++;

                                    // A comma follows every document except the last one counted
                                    // against the total hits; with 3 hits, commas follow the first
                                    // and second only.
                                    if (rowIdx < searchScrollIterator.getTotalHitsCount()) {
                                        bw.write(",");
                                        bw.newLine();
                                    }

                                    // Flushes every 5000 documents so a large index streams out
                                    // instead of piling up in the buffer.
                                    if ((rowIdx % 5000) == 0) {
                                        bw.flush();
                                    }
                                }
                            }
                        }

                        bw.newLine();
                        bw.write("    ]");
                        bw.newLine();
                        bw.write("  }");

                        i++;

                        // A comma separates index objects, compared against the number of
                        // temporary indices; with 2 indices, only the first is followed by a
                        // comma.
                        if (i < temporaryIndices.size()) {
                            bw.write(",");
                            bw.newLine();
                        }
                    }

                    bw.newLine();
                    bw.write("]");
                } catch (IOException | OpenSearchException ex) {
                    LOGGER.error("Failed to read the index content.", ex);
                    throw ex;
                } catch (Exception ex) {
                    LOGGER.error("Could not write the index content to the download stream.", ex);
                    throw new IOException("Could not write the index content to the download stream.", ex);
                } finally {
                    // The mapper is returned to the pool and the temporary indices are deleted
                    // after every write attempt, whether it succeeded or not.
                    if (mapper != null) {
                        ObjectMapperPool.getInstance().restore(mapper);
                    }

                    temporaryIndices.deleteAll();
                }
            }
        };
    }

    /**
     * Restores an existing snapshot with only one bpc-configuration index to a temporary index and
     * creates a {@link GlobalConfig} instance with the contents of the bpc-configuration index.<br>
     * When the {@link GlobalConfig} instance was created, the temporary indices will be deleted.
     *
     * @param snapshotNameAsString The name of the snapshot to restore.
     *                             This can be a result value of {@link SnapshotName#asString()}.
     *
     * @return The {@link GlobalConfig} instance with the contents of the bpc-configuration index of the backup.
     *
     * @throws BackupNotFoundException
     * @throws BackupException
     * @throws ServiceNotFoundException
     * @throws OpenSearchRelatedException
     */
    @Override
    public GlobalConfig exportBpcConfiguration(String snapshotNameAsString)
        throws BackupException, BackupConflictException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("exportBpcConfiguration snapshotNameAsString={}", snapshotNameAsString);

        OpenSearchService oss = openSearchServiceTracker.getService();
        SnapshotName snapshotName = SnapshotName.parse(snapshotNameAsString);

        Snapshotter snapshotter = new Snapshotter(oss);
        BackupSnapshotInfo snapshotInfo = snapshotter.getSnapshot(SNAPSHOTS_REPOSITORY_NAME, snapshotName);

        if (snapshotInfo == null) {
            throw new BackupNotFoundException(SNAPSHOTS_REPOSITORY_NAME, snapshotName.asString());
        }

        List<String> indices = snapshotInfo.getIndices();

        // Only a snapshot holding exactly one index whose name starts with "bpc-configuration" can
        // be exported; every other snapshot falls through to the conflict at the end.
        if (indices.size() == 1 && indices.get(0).startsWith("bpc-configuration")) {
            final String bpcConfigurationIndexName = indices.get(0);

            final TemporaryIndices temporaryIndices = new TemporaryIndices(oss, indices);

            if (temporaryIndices.existsAtLeastOneOfThem()) {
                throw new BackupConflictException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Export not possible. There is already an index with the temporary name '${index}'.",
                    MapUtil.mapOf("index", temporaryIndices.getNameOfExistingTmpIndex())
                );
            }

            // The index the settings are read from, named as restored by the rename below.
            final String restoredBpcConfigurationIndexName = temporaryIndices.getTmpIndexName(bpcConfigurationIndexName);

            try {
                LOGGER.info("Temporary restoring backup indices ...");

                try {
                    // Same prefix rename as in downloadSnapshotContent; a failure becomes a
                    // BackupException that the catch below passes on unchanged.
                    snapshotter.restoreSnapshotIndices(SNAPSHOTS_REPOSITORY_NAME, snapshotName, "(.+)", temporaryIndices.getPrefix() + "$1", false);
                } catch (OpenSearchRelatedException ex) {
                    throw new BackupException(
                        CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                        "Download not possible. Could not restore the content to temporary indices.",
                        ex
                    );
                }

                // Model version, index info and all settings are read from the temporary index and
                // wrapped into the returned config.
                int modelVersion = oss.getModelVersion(restoredBpcConfigurationIndexName);
                BpcIndexInfo restoredBpcIndexInfo = oss.getBpcIndexInfoUsingIndexName(restoredBpcConfigurationIndexName);
                Settings allSettings = ModuleConfigurationPersistenceHandler.readAllSettingsFromBpcConfigurationIndex(oss, restoredBpcConfigurationIndexName);
                return new SettingsBasedConfigImpl(moduleManagerTracker.getService(), restoredBpcIndexInfo, modelVersion, allSettings);
            } catch (BackupException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("Failed to read the settings from the temporarily restored bpc-configuration index: " + restoredBpcConfigurationIndexName, ex);
                throw new BackupException(
                    CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
                    "Export not possible. Could not read the settings from the temporarily restored bpc-configuration index.",
                    ex
                );
            } finally {
                // Unlike the download, the temporary index is deleted before returning, since all
                // its content is already in memory.
                temporaryIndices.deleteAll();
            }
        }

        throw new BackupConflictException(
            CoreErrorCode.BACKUP_DOWNLOAD_FAILED,
            "Export not possible. Only snapshots of the bpc-configuration index can be exported."
        );
    }

    @Override
    public Integer getLowestSupportedModelVersionOfBpcConfigurationIndex() {
        // Also used in the details of the model-version conflict raised by activateBackup.
        return BpcIndicesMigrator.getLowestSupportedModelVersionOfBpcConfigurationIndex();
    }

    @Override
    public Integer getModelVersionOfBpcConfigurationIndexForThisCoreVersion() {
        return BpcIndicesMigrator.getCurrentModelVersionOfBpcConfigurationIndex();
    }

    @Override
    public void sortSnapshotInfosByStartTime(List<BackupSnapshotInfo> snapshotInfos, boolean ascending) {
        // A null or empty list is left as is; otherwise it is sorted in place.
        if (snapshotInfos != null && !snapshotInfos.isEmpty()) {
            snapshotInfos.sort(new Comparator<BackupSnapshotInfo>() {

                @Override
                public int compare(BackupSnapshotInfo bi1, BackupSnapshotInfo bi2) {
                    // Equal start times compare as 0, and List.sort is stable, so such entries
                    // keep their order; times 10 and 5 come out as 5, 10 ascending and 10, 5
                    // descending.
                    long o1StartTime = bi1.getStartTimeInMillis();
                    long o2StartTime = bi2.getStartTimeInMillis();

                    if (o1StartTime == o2StartTime) {
                        return 0;
                    }

                    if (ascending) {
                        return o1StartTime < o2StartTime ? -1 : 1;
                    }
                    else {
                        return o1StartTime < o2StartTime ? 1 : -1;
                    }
                }
            });
        }
    }

    private class BackupRepositoryUpdatedEventHandler extends AbstractSettingUpdatedEventHandler {

        @Override
        public void processSetting(Setting backupRepositorySetting) {
            LOGGER.info("{}.processSetting backupRepositorySetting=...", getClass().getSimpleName());

            try {
                // The repository is registered with the new definition from the updated setting;
                // any failure is only logged, so the setting update itself is not affected.
                OpenSearchService oss = openSearchServiceTracker.getService();
                Snapshotter snapshotter = new Snapshotter(oss);
                Map<String, Object> backupRepositoryDefinition = backupRepositorySetting.getSettingValue().asMap();

                snapshotter.createBackupRepository(SNAPSHOTS_REPOSITORY_NAME, backupRepositoryDefinition);
            } catch (Exception ex) {
                LOGGER.error(getClass().getSimpleName() + ": Failed to register the backup repository in OpenSearch.", ex);
            }
        }
    }

    private class GetBackupJobInfosActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            // Accepts an event only if it carries a "GetBackupJobInfosAction" property; the three
            // other plugin handlers test their own property the same way.
            return Arrays.asList(event.getPropertyNames()).contains("GetBackupJobInfosAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

            try {
                BackupJobInfosRequestWebsocketMessage websocketMessage = (BackupJobInfosRequestWebsocketMessage) event.getProperty("GetBackupJobInfosAction");
                // Only the master answers with real infos; other servers reply with null under the
                // same communicationId.
                BackupJobInfosDTO backupJobInfos = isMasterServer() ? backupJobsManager.getBackupJobInfos() : null;

                // The reply carries the request's communicationId so it can be matched to the
                // request.
                eventManagerTracker.getService().fireEvent(
                    "de/solnotor/os-bpc-plugin-send-backupjob-infos-message",
                    MapUtil.mapOf(
                        "communicationId", websocketMessage.getCommunicationId(),
                        "backupJobInfos", backupJobInfos
                    )
                );
            } catch (Exception ex) {
                LOGGER.error("Failed to process a get backup job infos event.", ex);
            }
        }
    }

    private class DeleteBackupJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("DeleteBackupJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

            try {
                BackupJobDeleteWebsocketMessage websocketMessage = (BackupJobDeleteWebsocketMessage) event.getProperty("DeleteBackupJobAction");

                // Non-master servers ignore the delete; errors on the master are only logged.
                if (isMasterServer()) {
                    String backupJobIdentifier = websocketMessage.getDeleteAction().getBackupJobIdentifier();
                    backupJobsManager.deleteBackupJob(backupJobIdentifier);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to process a delete backup job event.", ex);
            }
        }
    }

    private class StartBackupJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("StartBackupJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

            // The communicationId is read before the try so that the error reply below can carry
            // it.
            BackupJobStartWebsocketMessage websocketMessage = (BackupJobStartWebsocketMessage) event.getProperty("StartBackupJobAction");
            String communicationId = websocketMessage.getCommunicationId();

            try {
                BackupJobStartActionDTO backupJobStartAction = websocketMessage.getStartAction();
                BackupSnapshotInfoDTO backupSnapshotInfoToSendBackToPlugin = null;

                // On a non-master server both the info and the exception in the reply are null.
                if (isMasterServer()) {
                    String backupJobIdentifier = backupJobStartAction.getBackupJobIdentifier();
                    BackupJob backupJob = backupJobsManager.getBackupJob(backupJobIdentifier);

                    // An unknown identifier becomes BackupJobNotFoundException, which the catch
                    // below sends back to the plugin.
                    if (backupJob == null) {
                        throw new BackupJobNotFoundException(backupJobIdentifier);
                    }

                    // Uses createBackup, not createBackupForBackupJob, so the backup is created
                    // regardless of the schedule or the enabled flag and no old snapshots are
                    // deleted.
                    BackupSnapshotInfo backupSnapshotInfo = createBackup(
                        backupJob.createNewSnapshotName(),
                        backupJob.getBackupSetting().getIndicesToBackup()
                    );

                    // The job's timestamp is moved to the new snapshot's start time, so its next
                    // scheduled run measures from this backup.
                    backupJob.setTimestampOfLatestBackup(backupSnapshotInfo.getStartTimeInMillis());

                    // Converted to the plugin's DTO from the info's name, start time, state,
                    // configuration flag and indices, with the last argument null.
                    backupSnapshotInfoToSendBackToPlugin = new BackupSnapshotInfoDTO(
                        backupSnapshotInfo.getSnapshotName().asString(),
                        backupSnapshotInfo.getStartTime(),
                        backupSnapshotInfo.getState(),
                        backupSnapshotInfo.isBpcConfigurationIndex(),
                        backupSnapshotInfo.getIndices(),
                        null
                    );
                }

                // The success reply sets the exception to null.
                eventManagerTracker.getService().fireEvent(
                    "de/solnotor/os-bpc-plugin-send-backup-created-info-message",
                    MapUtil.mapOf(
                        "communicationId", communicationId,
                        "backupSnapshotInfo", backupSnapshotInfoToSendBackToPlugin,
                        "exception", null
                    )
                );
            } catch (Exception ex) {
                LOGGER.error("Failed to process a start backup job event.", ex);

                // Failures are reported back under the same communicationId with the exception
                // object; if even this reply fails, that is only logged.
                try {
                    eventManagerTracker.getService().fireEvent(
                        "de/solnotor/os-bpc-plugin-send-backup-created-info-message",
                        MapUtil.mapOf(
                            "communicationId", communicationId,
                            "backupSnapshotInfo", null,
                            "exception", ex
                        )
                    );
                } catch (Exception e) {
                    LOGGER.error("Failed to inform the os-bpc-plugin about an exception.", e);
                }
            }
        }
    }

    private class ScheduleBackupJobActionEventHandler extends AbstractEventHandler {

        @Override
        protected boolean canProcessEvent(Event event) {
            return Arrays.asList(event.getPropertyNames()).contains("ScheduleBackupJobAction");
        }

        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());

            try {
                // Only the master schedules jobs; other servers drop the action.
                if (!isMasterServer()) {
                    return;
                }

                BackupJobScheduleWebsocketMessage websocketMessage = (BackupJobScheduleWebsocketMessage) event.getProperty("ScheduleBackupJobAction");
                BackupJobScheduleActionDTO backupJobScheduleAction = websocketMessage.getScheduleAction();

                // All entries share one try block, so a failure in one entry stops the entries
                // after it while earlier ones stay scheduled.
                for (BackupJobScheduleActionEntryDTO entry : backupJobScheduleAction.getEntries()) {
                    String backupJobIdentifier = entry.getBackupJobIdentifier();
                    BackupSetting backupSetting = BackupSetting.createFrom(entry.getBackupSetting());
                    backupJobsManager.scheduleBackupJobWithSettings(backupJobIdentifier, backupSetting);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to process a schedule backup job event.", ex);
            }
        }
    }

    private class MasterOrSlaveModeChangedEventHandler extends AbstractServerModeChangedEventHandler {

        @Override
        public void processThisIsNowTheMasterServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowTheMasterServer serverModeOfThisServerChangedEvent={}", getClass().getSimpleName(), serverModeOfThisServerChangedEvent);

            try {
                // Becoming master adds the repository cleanup job; errors are logged and the mode
                // change goes on.
                scheduleBpcBackupRepositoryCleanupJob();
            } catch (Exception ex) {
                LOGGER.error("{}: Failed to process the set this server as master event.", getClass().getSimpleName(), ex);
            }
        }

        @Override
        public void processThisIsNowASlaveServer(ServerModeOfThisServerChangedEvent serverModeOfThisServerChangedEvent) {
            LOGGER.info("{}.processThisIsNowASlaveServer serverModeOfThisServerChangedEvent={}", getClass().getSimpleName(), serverModeOfThisServerChangedEvent);

            try {
                // Becoming slave removes the cleanup job so that it runs on the master alone.
                deleteBpcBackupRepositoryCleanupJob();
            } catch (Exception ex) {
                LOGGER.error("{}: Failed to process the set this server as slave event.", getClass().getSimpleName(), ex);
            }
        }
    }

    /**
     * Schedules a {@link CleanupBpcBackupRepositoryJob} for the Bpc backup repository.
     */
    private void scheduleBpcBackupRepositoryCleanupJob() throws ServiceNotFoundException, SchedulerException {
        // The job and its trigger are both keyed by the repository name, in the groups
        // "backup_repository_cleanup" and "backup_repository_cleanup_trigger".
        LOGGER.info("scheduleBpcBackupRepositoryCleanupJob");

        String backupRepositoryName = BackupManagerImpl.SNAPSHOTS_REPOSITORY_NAME;
        // The cron expression comes from the core bundle configuration; an invalid pattern fails
        // when the schedule is built, and the mode handler only logs that.
        String cronPattern = coreBundleConfigurationTracker.getService().getOpenSearchBackupRepositoryCleanupCronPattern();

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.setAllowsTransientData(true);
        // The job reads the repository name from its data map under the key "backupRepository".
        jobDataMap.put("backupRepository", backupRepositoryName);

        JobDetail cleanupBackupRepositoryJob = JobBuilder.newJob(CleanupBpcBackupRepositoryJob.class)
            .withIdentity(JobKey.jobKey(backupRepositoryName, "backup_repository_cleanup"))
            .usingJobData(jobDataMap).build();

        CronTrigger cleanupBackupRepositoryJobTrigger = TriggerBuilder.newTrigger()
            .withIdentity(TriggerKey.triggerKey(backupRepositoryName, "backup_repository_cleanup_trigger"))
            .withSchedule(CronScheduleBuilder.cronSchedule(cronPattern))
            .forJob(cleanupBackupRepositoryJob)
            .build();

        quartzSchedulerServiceTracker.getService().scheduleJob(cleanupBackupRepositoryJob, cleanupBackupRepositoryJobTrigger);
    }

    private void deleteBpcBackupRepositoryCleanupJob() throws ServiceNotFoundException, SchedulerException {
        LOGGER.info("deleteBpcBackupRepositoryCleanupJob");

        String backupRepositoryName = BackupManagerImpl.SNAPSHOTS_REPOSITORY_NAME;
        // Uses the same name and group as the scheduling method, so exactly that cleanup job is
        // removed; shutdownService clears the whole group instead.
        quartzSchedulerServiceTracker.getService().deleteJob(backupRepositoryName, "backup_repository_cleanup");
    }
}
