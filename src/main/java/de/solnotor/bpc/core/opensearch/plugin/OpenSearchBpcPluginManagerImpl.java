/*
 * Manages this server's link to an OpenSearch plugin reached through "/_bpc" REST endpoints. It
 * builds low-level OpenSearch requests, serializes action DTOs as JSON bodies and turns JSON
 * responses back into DTOs. Public methods either take an OpenSearchService or fetch one from a
 * service tracker, then funnel into sendDTO (returns an HTTP status) or getDTO/getDTOWithHost
 * (return a parsed DTO, optionally with the answering host). Request outcomes update the shared
 * plugin state, and failures are recorded in a bounded error list through addError instead of
 * being thrown. A single-thread scheduled executor started in the constructor runs a listener
 * repeatedly, and a websocket state change fires an event.
 */
package de.solnotor.bpc.core.opensearch.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginError;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchHost;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchPluginDTOResponse;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOCreator;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.util.ObjectMapperPool;
import de.solnotor.bpc.util.ThreadFactoryWithNamePrefix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.osgi.framework.BundleContext;

public class OpenSearchBpcPluginManagerImpl implements OpenSearchBpcPluginManager, BpcService {

	private static final Logger LOGGER = LogManager.getLogger(OpenSearchBpcPluginManagerImpl.class);

	/**
	 * Upper bound on the length of lastErrors; when an eleventh entry is added, the oldest one is
	 * dropped.
	 */
	public final static int MAX_ERRORS = 10;

	private final BundleContext bundleContext;
	private final CoreBundleConfiguration coreBundleConfiguration;

	private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
	private final BpcServicesTracker<EventManager> eventManagerTracker;

	/**
	 * Not final because shutdownService sets it to null, so a second shutdown call skips the
	 * executor.
	 */
	private ScheduledExecutorService openSearchBpcPluginExecutorService;
	private final OpenSearchBpcPluginListener openSearchBpcPluginListener;

	/**
	 * Guarded by the instance lock that getErrors and addError take; entries are ordered oldest
	 * first, newest last.
	 */
	private final List<OpenSearchBpcPluginError> lastErrors = new ArrayList<>();

	/**
	 * Stays UNKNOWN until the first request finishes; afterwards it is ACCESSIBLE after a
	 * successful request, NOT_ACCESSIBLE after an IOException and ERRORS after any other
	 * throwable.
	 */
	private PluginState pluginState = PluginState.UNKNOWN;

	/**
	 * Changed only through setWebsocketState, which fires an event on each real change.
	 */
	private WebsocketState websocketState = WebsocketState.DISCONNECTED;

	public OpenSearchBpcPluginManagerImpl(final BundleContext bundleContext, final CoreBundleConfiguration coreBundleConfiguration) {
		this.bundleContext = bundleContext;
		this.coreBundleConfiguration = coreBundleConfiguration;
		openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
		eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);

		openSearchBpcPluginListener = new OpenSearchBpcPluginListener(bundleContext, this);
		// One thread only, so runs of the listener never overlap.
		openSearchBpcPluginExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("bpc-core-os-plugin-listener"));
		// First run after 5 seconds; the delay between the end of one run and the start of the
		// next comes from a system property, with the listener's default when the property is
		// absent.
		openSearchBpcPluginExecutorService.scheduleWithFixedDelay(openSearchBpcPluginListener, 5, coreBundleConfiguration.getSystemPropertyValueAsInt(OpenSearchBpcPluginListener.RETRY_INTERVAL_IN_SECONDS_PROPERTY_NAME, OpenSearchBpcPluginListener.RETRY_INTERVAL_IN_SECONDS_DEFAULT_VALUE), TimeUnit.SECONDS);
	}

	@Override
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	@Override
	public void shutdownService() {
		LOGGER.info("shutdownService");
		if (openSearchBpcPluginExecutorService != null) {
			openSearchBpcPluginExecutorService.shutdownNow();
			openSearchBpcPluginExecutorService = null;
		}
		if (openSearchBpcPluginListener != null) {
			openSearchBpcPluginListener.destroy();
		}
		BpcServicesTracker.stopAll(this);
	}

	@Override
	public String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException {
		final OpenSearchService oss = openSearchServiceTracker.getService();
		final OpenSearchPluginDTOResponse<ConfigDTO> resp = getOpenSearchBpcPluginConfig(oss);
		// A failed request yields a null response; then config is null too and the method throws
		// below, so openSearchHost is only read after a response arrived.
		final OpenSearchHost openSearchHost = resp == null ? null : resp.getFromOpenSearchHost();
		final ConfigDTO config = resp == null ? null : resp.getDto();
		if (config == null) {
			throw new SettingException(CoreErrorCode.UNEXPECTED, "Failed to fetch the config from the 'os-bpc-plugin'.");
		}

		final ConfigDTO.Websocket websocket = config.getWebsocket();
		if (websocket == null) {
			throw new SettingException(CoreErrorCode.UNEXPECTED, "Did not find the websocket property in the 'os-bpc-plugin' config: " + config);
		}

		final Integer websocketPort = websocket.getPort();
		if (websocketPort == null) {
			throw new SettingException(CoreErrorCode.UNEXPECTED, "Did not find the websocket port in the 'os-bpc-plugin' config: " + config);
		}

		return "ws://" + openSearchHost.getHostName() + ':' + websocketPort + "/ws/_bpc";
	}

	@Override
	public PluginState getPluginState() {
		return pluginState;
	}

	private void setPluginState(final PluginState pluginState) {
		this.pluginState = pluginState;
	}

	@Override
	public WebsocketState getWebsocketState() {
		return websocketState;
	}

	@Override
	public void setWebsocketState(final WebsocketState websocketState) {
		// Only a real change is stored and announced, so setting the same state twice fires one
		// event.
		if (this.websocketState != websocketState) {
			this.websocketState = websocketState;
			try {
				eventManagerTracker.getService().fireEvent("de/solnotor/os-bpc-plugin", "WebsocketState", websocketState);
			} catch (ServiceNotFoundException ex) {
				LOGGER.error("Failed to fire the websocket state change: " + websocketState, ex);
			}
		}
	}

	@Override
	public synchronized List<OpenSearchBpcPluginError> getErrors() {
		// A copy, taken under the lock addError holds, so callers never see the list change.
		return new ArrayList<>(lastErrors);
	}

	@Override
	public synchronized void addError(final String message, final Throwable t) {
		LOGGER.error(message);

		OpenSearchBpcPluginError previousError = null;
		if (!lastErrors.isEmpty()) {
			previousError = lastErrors.get(lastErrors.size() - 1);
		}
		final OpenSearchBpcPluginError currentError = new OpenSearchBpcPluginErrorImpl(message, t);
		// Only the last entry is compared, so a sequence A, B, A keeps both A entries; equality is
		// whatever OpenSearchBpcPluginErrorImpl.equals decides.
		if (previousError != null && previousError.equals(currentError)) {
			lastErrors.remove(lastErrors.size() - 1); // the same error occurred again directly after the previous one, so the previous entry is replaced by the current one
		}
		lastErrors.add(currentError);

		// Each call adds exactly one entry, so removing a single one keeps the size at most
		// MAX_ERRORS.
		if (lastErrors.size() > MAX_ERRORS) {
			lastErrors.remove(0);
		}
	}

	@Override
	public synchronized OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig() throws ServiceNotFoundException {
		LOGGER.info("getOpenSearchBpcPluginConfig");
		return getOpenSearchBpcPluginConfig(openSearchServiceTracker.getService());
	}

	@Override
	public synchronized OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig(final OpenSearchService oss) {
		LOGGER.info("getOpenSearchBpcPluginConfig oss=...");
		final Request req = new Request("GET", "/_bpc/config");
		return getDTOWithHost(req, ConfigDTO.class, oss);
	}

	@Override
	public synchronized FiltersDTO getRegisteredFilters() throws ServiceNotFoundException {
		LOGGER.info("getRegisteredFilters");
		return getRegisteredFilters(openSearchServiceTracker.getService());
	}

	@Override
	public synchronized FiltersDTO getRegisteredFilters(final OpenSearchService oss) {
		LOGGER.info("getRegisteredFilters oss=...");
		final Request req = new Request("GET", "/_bpc/filter");
		req.addParameter("serverUUID", coreBundleConfiguration.getServerUUID());
		return getDTO(req, FiltersDTO.class, oss);
	}

	@Override
	public synchronized int registerFilter(final FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("registerFilter filter={}", filter);
		return registerFilter(openSearchServiceTracker.getService(), filter);
	}

	@Override
	public synchronized int registerFilter(final OpenSearchService oss, final FilterDTO filter) throws JsonGenerationException {
		LOGGER.info("registerFilter oss=..., filter={}", filter);
		final Request req = new Request("PUT", "/_bpc/filter");
		final ChangesFilterAddActionDTO filterAddAction = new ChangesFilterAddActionDTO(coreBundleConfiguration.getServerUUID(), filter.getIndex(), filter.isSendIndexEventsOnlyForModifiedSources());
		return sendDTO(req, filterAddAction, oss);
	}

	@Override
	public synchronized int unregisterFilter(final FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("unregisterFilter filter={}", filter);
		return unregisterFilter(openSearchServiceTracker.getService(), filter);
	}

	@Override
	public synchronized int unregisterFilter(final OpenSearchService oss, final FilterDTO filter) throws JsonGenerationException {
		LOGGER.info("unregisterFilter oss=..., filter={}", filter);
		final Request req = new Request("DELETE", "/_bpc/filter");
		final ChangesFilterRemoveActionDTO filterRemoveAction = new ChangesFilterRemoveActionDTO(coreBundleConfiguration.getServerUUID(), filter.getIndex());
		return sendDTO(req, filterRemoveAction, oss);
	}

	@Override
	public synchronized int unregisterAllFilters() throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("unregisterAllFilters");
		return unregisterAllFilters(openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int unregisterAllFilters(final OpenSearchService oss) throws JsonGenerationException {
		LOGGER.info("unregisterAllFilters oss=...");
		final Request req = new Request("DELETE", "/_bpc/filter/all");
		final ChangesFilterRemoveAllActionDTO removeAllFilterAction = new ChangesFilterRemoveAllActionDTO(coreBundleConfiguration.getServerUUID());
		return sendDTO(req, removeAllFilterAction, oss);
	}

	@Override
	public synchronized void registerFilters(final FiltersDTO filtersToRegister) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("registerFilters oss=... filtersToRegister={}", filtersToRegister);
		registerFilters(openSearchServiceTracker.getService(), filtersToRegister);
	}

	/**
	 * Registers all filters provided as argument. Remote filters that are registered for this server but they are not supposed to, will be unregistered.
	 */
	@Override
	public synchronized void registerFilters(final OpenSearchService oss, final FiltersDTO filtersToRegister) throws JsonGenerationException {
		LOGGER.info("registerFilters oss=... filtersToRegister={}", filtersToRegister);
		final FiltersDTO currentRegisteredFilters = getRegisteredFilters(oss);
		LOGGER.info("Current registered filters: " + currentRegisteredFilters);
		// A failed read is already recorded in the errors and the plugin state; without the
		// current filters nothing can be compared, so nothing is changed.
		if (currentRegisteredFilters == null) {
			return;
		}

		// Obsolete filters are removed before missing ones are added. Example: registered {a, b}
		// and wanted {b, c} give one unregister of a and one register of c. A null argument
		// unregisters every current filter. Returned status codes are ignored, so one failed call
		// does not stop the loop; failures reach addError.
		for (final FilterDTO currentRegisteredFilter : currentRegisteredFilters.getFilters()) {  // unregister obsolete filters at the "os-bpc-plugin"
			final boolean toRegister = filtersToRegister != null && filtersToRegister.containsFilter(currentRegisteredFilter);
			if (!toRegister) {
				unregisterFilter(oss, currentRegisteredFilter);
			}
		}

		if (filtersToRegister != null) {
			for (final FilterDTO filterToRegister : filtersToRegister.getFilters()) {
				final boolean alreadyRegistered = currentRegisteredFilters.containsFilter(filterToRegister); // no need to call this BPC endpoint when it is already registered
				if (!alreadyRegistered) {
					// Java monitors are reentrant, so calling the synchronized registerFilter from
					// this synchronized method does not block.
					registerFilter(oss, filterToRegister);
				}
			}
		}
	}

	@Override
	public synchronized ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException {
		LOGGER.info("getConnectedServers");
		return getConnectedServers(openSearchServiceTracker.getService());
	}

	@Override
	public synchronized ConnectedServersDTO getConnectedServers(final OpenSearchService oss) {
		LOGGER.info("getConnectedServers oss={}", oss);
		final Request req = new Request("GET", "/_bpc/servers");
		// Returns null on failure, like every getDTO caller.
		return getDTO(req, ConnectedServersDTO.class, oss);
	}

	@Override
	public synchronized int orchestrateReplicationJobs(final ReplicationJobsDTO replicationJobs) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("orchestrateReplicationJobs replicationJobs=...");
		Objects.requireNonNull(replicationJobs, "replicationJobs cannot be null");
		final Request req = new Request("POST", "/_bpc/replicationjobs");
		return sendDTO(req, replicationJobs, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendForcedStartOfReplicationJobAction(final String replicationJobId, final UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendForcedStartOfReplicationJob replicationJobId={}, initiatedByUserSession=...", replicationJobId);
		Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
		final Request req = new Request("POST", "/_bpc/replicationjobs/job/forced_start");
		// The user session is reduced to an originator by UserAuditLog and sent along with the job
		// id and this server's UUID.
		final ReplicationJobForcedStartActionDTO forcedStartAction = new ReplicationJobForcedStartActionDTO(replicationJobId, coreBundleConfiguration.getServerUUID(), UserAuditLog.getOriginator(initiatedByUserSession));
		return sendDTO(req, forcedStartAction, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendRestartOfReplicationJobAction(final String replicationJobId, final UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendRestartOfReplicationJob replicationJobId={}, initiatedByUserSession=...", replicationJobId);
		Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
		final Request req = new Request("POST", "/_bpc/replicationjobs/job/restart");
		// Same shape as the forced start, aimed at the restart endpoint.
		final ReplicationJobRestartActionDTO restartAction = new ReplicationJobRestartActionDTO(replicationJobId, coreBundleConfiguration.getServerUUID(), UserAuditLog.getOriginator(initiatedByUserSession));
		return sendDTO(req, restartAction, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendRefreshLookupJoinsOfReplicationJobAction(final String replicationJobId, final UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendRefreshLookupJoinsOfReplicationJob replicationJobId={}, initiatedByUserSession={}", replicationJobId, initiatedByUserSession);
		Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
		final Request req = new Request("POST", "/_bpc/replicationjobs/job/refresh_lookupjoins");
		// Targets one job; the all-jobs variant below carries no job id.
		final ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsOfReplicationJobAction = new ReplicationJobRefreshLookupJoinsActionDTO(replicationJobId, coreBundleConfiguration.getServerUUID(), UserAuditLog.getOriginator(initiatedByUserSession));
		return sendDTO(req, refreshLookupJoinsOfReplicationJobAction, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendRefreshLookupJoinsOfAllReplicationJobsAction(final UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendRefreshLookupJoinsOfAllReplicationJobsAction initiatedByUserSession={}", initiatedByUserSession);
		final Request req = new Request("POST", "/_bpc/replicationjobs/refresh_lookupjoins");
		// No job id: the action covers all replication jobs.
		final ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsOfAllReplicationJobAction = new ReplicationJobsRefreshLookupJoinsActionDTO(coreBundleConfiguration.getServerUUID(), UserAuditLog.getOriginator(initiatedByUserSession));
		return sendDTO(req, refreshLookupJoinsOfAllReplicationJobAction, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendClearLookupJoinCachesOfReplicationJobsAction(final UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendClearLookupJoinCachesOfReplicationJobsAction initiatedByUserSession={}", initiatedByUserSession);
		final Request req = new Request("POST", "/_bpc/replicationjobs/clear_lookupjoin_caches");
		// Carries only the server UUID and originator.
		final ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesActionDTO = new ReplicationJobsClearLookupJoinCachesActionDTO(coreBundleConfiguration.getServerUUID(), UserAuditLog.getOriginator(initiatedByUserSession));
		return sendDTO(req, clearLookupJoinCachesActionDTO, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendManualStartOfTailsyncAction(final String replicationJobId, final UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendForcedStartOfReplicationJob replicationJobId={}, initiatedByUserSession=...", replicationJobId);
		Objects.requireNonNull(replicationJobId, "replicationJobId cannot be null");
		final Request req = new Request("POST", "/_bpc/replicationjobs/tailsync/manual_start");
		// Same payload shape as the job actions above, sent to the tailsync endpoint.
		final TailsyncManualStartActionDTO tailsyncStartAction = new TailsyncManualStartActionDTO(replicationJobId, coreBundleConfiguration.getServerUUID(), UserAuditLog.getOriginator(initiatedByUserSession));
		return sendDTO(req, tailsyncStartAction, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobsWithRuntimeStatsFromAllServers() throws ServiceNotFoundException {
		LOGGER.info("getReplicationJobsWithRuntimeStatsFromAllServers");
		final Request req = new Request("GET", "/_bpc/replicationjobs/stats");
		// Returns null when the request or parsing failed.
		return getDTO(req, ReplicationJobsWithRuntimeStatsFromAllServersDTO.class, openSearchServiceTracker.getService());
	}

	@Override
	public ReplicationJobsDetailsDTO getReplicationJobsDetails() throws ServiceNotFoundException {
		LOGGER.info("getReplicationJobsDetails");
		final Request req = new Request("GET", "/_bpc/replicationjobs/details");
		return getDTO(req, ReplicationJobsDetailsDTO.class, openSearchServiceTracker.getService());
	}

	@Override
	public boolean waitUntilReplicationJobsAreInState(final Set<String> replicationJobIDs, final String state, final long timeoutInSeconds) throws ServiceNotFoundException {
		LOGGER.info("waitUntilReplicationJobsAreInState replicationJobIDs={}, state={}, timeoutInSeconds={}", replicationJobIDs, state, timeoutInSeconds);
		if (replicationJobIDs != null && !replicationJobIDs.isEmpty()) {
			final long startTime = System.currentTimeMillis();
			while (true) {
				final ReplicationJobsDetailsDTO replicationJobsDetails = getReplicationJobsDetails();
				// A failed poll (null) counts as not yet in the state and is retried until the timeout.
				final boolean allJobsInRequiredState = replicationJobsDetails != null && replicationJobsDetails.areAllOfThisReplicationJobsInState(replicationJobIDs, state);
				if (allJobsInRequiredState) {
					return true;
				} else {
					// The test is strict and runs only after a failed poll, so a timeout of 0
					// still polls once before returning false.
					final boolean timeout = (startTime + timeoutInSeconds * 1000) < System.currentTimeMillis();
					if (timeout) {
						return false;
					} else {
						try {
							final long ONE_SECOND_IN_MILLIS = 1000;
							Thread.sleep(ONE_SECOND_IN_MILLIS);
						} catch (InterruptedException e) {
							// The interrupt is kept for the caller and the wait ends as not in state.
							Thread.currentThread().interrupt();
							return false;
						}
					}
				}
			}
		} else {
			return true;
		}
	}

	@Override
	public synchronized BackupJobInfosDTO getBackupJobInfosFromMasterServer() throws ServiceNotFoundException {
		LOGGER.info("getBackupJobInfosFromMasterServer");
		final Request req = new Request("GET", "/_bpc/backupjob/infos");
		return getDTO(req, BackupJobInfosDTO.class, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendDeleteBackupJobAction(final String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendDeleteBackupJobAction backupJobIdentifier={}", backupJobIdentifier);
		Objects.requireNonNull(backupJobIdentifier, "backupJobIdentifier cannot be null");
		final Request req = new Request("DELETE", "/_bpc/backupjob");
		final BackupJobDeleteActionDTO deleteBackupJobAction = new BackupJobDeleteActionDTO(backupJobIdentifier, coreBundleConfiguration.getServerUUID(), null);
		return sendDTO(req, deleteBackupJobAction, openSearchServiceTracker.getService());
	}

	@Override
	public BackupSnapshotInfoDTO sendStartBackupJobAction(final String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendStartBackupJobAction backupJobIdentifier={}", backupJobIdentifier);
		Objects.requireNonNull(backupJobIdentifier, "backupJobIdentifier cannot be null");
		final Request req = new Request("POST", "/_bpc/backupjob/start");
		final BackupJobStartActionDTO startBackupJobAction = new BackupJobStartActionDTO(backupJobIdentifier, coreBundleConfiguration.getServerUUID(), null);
		setJsonEntity(req, startBackupJobAction);
		return getDTO(req, BackupSnapshotInfoDTO.class, openSearchServiceTracker.getService());
	}

	@Override
	public synchronized int sendScheduleBackupJobsAction(final List<BackupJobScheduleActionEntryDTO> entries) throws ServiceNotFoundException, JsonGenerationException {
		LOGGER.info("sendScheduleBackupJobsAction entries={}", entries);
		Objects.requireNonNull(entries, "entries cannot be null");
		final Request req = new Request("POST", "/_bpc/backupjob/schedule");
		final BackupJobScheduleActionDTO scheduleBackupJobAction = new BackupJobScheduleActionDTO(coreBundleConfiguration.getServerUUID(), null);
		// Each entry is handed to setEntry in list order; an empty list sends the action without
		// entries.
		for (final BackupJobScheduleActionEntryDTO entry : entries) {
			scheduleBackupJobAction.setEntry(entry);
		}
		return sendDTO(req, scheduleBackupJobAction, openSearchServiceTracker.getService());
	}

	/**
	 * Sends the "dto" to the os-bpc-plugin via the given "request".
	 *
	 * @param request the request to send to the os-bpc-plugin.
	 * @param dto the "payload" to sent to the os-bpc-plugin.
	 * @param oss the OS service for the sending (the existing connection to the OpenSearch server will be used for the sending).
	 * @return the HTTP status code.
	 */
	private int sendDTO(final Request request, final OpenSearchPluginDTO dto, final OpenSearchService oss) throws JsonGenerationException {
		LOGGER.info("sendDTO request={}, dto={}, oss=...", request, dto);
		Objects.requireNonNull(request, "request cannot be null");
		Objects.requireNonNull(request, "dto cannot be null");
		setJsonEntity(request, dto);
		final int result;
		try {
			// With the low-level client, an error status from the plugin also arrives as a
			// ResponseException, which is an IOException, so it takes the branch below.
			final Response resp = oss.getClient().getLowLevelClient().performRequest(request);
			result = resp.getStatusLine().getStatusCode();
			setPluginState(PluginState.ACCESSIBLE);
		} catch (IOException ex) {
			// The throwable is not kept here; only the endpoint is named in the recorded error.
			addError("Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + request, null);
			setPluginState(PluginState.NOT_ACCESSIBLE);
			// A fixed 500 reports the failure to callers through the return value instead of an
			// exception.
			return 500;
		} catch (Throwable t) {
			// Also reached, for example, when oss is null, since the call above then throws
			// NullPointerException.
			addError("Failed to send the '" + dto.getClass().getSimpleName() + "' to the 'os-bpc-plugin' using the endpoint: " + request, t);
			setPluginState(PluginState.ERRORS);
			return 500;
		}
		return result;
	}

	/**
	 * Sets the given "dto" as an JSON-entity (= "payload") for the "request".
	 *
	 * @param request the request to manipulate.
	 * @param dto the "payload" to set in the request.
	 */
	private void setJsonEntity(final Request request, final OpenSearchPluginDTO dto) throws JsonGenerationException {
		try {
			// Any exception from the JSON conversion is wrapped, so callers only see
			// JsonGenerationException.
			request.setJsonEntity(JsonUtil.asJsonString(dto));
		} catch (Exception ex) {
			throw new JsonGenerationException("Failed to get the '" + dto.getClass().getSimpleName() + "' as JSON.", ex);
		}
	}

	/**
	 * Drops the host from getDTOWithHost's result; null means the request or parsing failed.
	 */
	private <T extends OpenSearchPluginDTO> T getDTO(final Request request, final Class<T> dtoClass, final OpenSearchService oss) {
		LOGGER.info("getDTO request={}, dtoClass={}, oss=...", request, dtoClass);
		final OpenSearchPluginDTOResponse<T> dtoWithHost = getDTOWithHost(request, dtoClass, oss);
		return (dtoWithHost == null ? null : dtoWithHost.getDto());
	}

	/**
	 * Never throws for request or parse failures: the response body is read into a Map, turned
	 * into the requested DTO type by OpenSearchPluginDTOCreator and paired with the responding
	 * host. On failure the error is recorded, the plugin state is set and null is returned; only a
	 * null request or dtoClass throws.
	 */
	private <T extends OpenSearchPluginDTO> OpenSearchPluginDTOResponse<T> getDTOWithHost(final Request request, final Class<T> dtoClass, final OpenSearchService oss) {
		LOGGER.info("getDTOWithHost request={}, dtoClass={}, oss=...", request, dtoClass);
		Objects.requireNonNull(request, "request cannot be null");
		Objects.requireNonNull(dtoClass, "dtoClass cannot be null");

		OpenSearchPluginDTOResponse<T> result = null;
		InputStream inputStream = null;

		// Taken before the try so the finally block can return it to the pool on every path.
		final ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
		try {

			final Response resp = oss.getClient().getLowLevelClient().performRequest(request);
			inputStream = resp.getEntity().getContent();
			// Malformed JSON makes Jackson throw a JsonProcessingException, which is an
			// IOException, so it is reported as not accessible rather than as ERRORS.
			final Map<String, Object> jsonResponseMap = objectMapper.readValue(inputStream, Map.class);
			final T dtoInstance = OpenSearchPluginDTOCreator.newInstance(dtoClass, jsonResponseMap);
			result = new OpenSearchPluginDTOResponseImpl<>(resp.getHost(), dtoInstance);
			// Set only after the DTO is built, so a response that arrives but fails conversion
			// ends up as ERRORS.
			setPluginState(PluginState.ACCESSIBLE);
		} catch (IOException ex) {
			addError("Please be sure that the 'os-bpc-plugin' is installed and that the following endpoint is accessible: " + request, null);
			setPluginState(PluginState.NOT_ACCESSIBLE);
		} catch (Throwable t) {
			addError("Failed to get the DTO '" + dtoClass.getSimpleName() + "' from the 'os-bpc-plugin' using the endpoint: " + request, t);
			setPluginState(PluginState.ERRORS);
		} finally {
			if (objectMapper != null) {
				ObjectMapperPool.getInstance().restore(objectMapper);
			}
			// The stream is closed here on every path; a failed close is ignored because the
			// result is already decided.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// no need to do anything here
				}
			}
		}
		return result;
	}

}
