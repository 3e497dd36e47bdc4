package de.solnotor.bpc.api.opensearch.plugin;

import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.JsonGenerationException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupSnapshotInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;

import java.util.List;
import java.util.Set;

/**
 * The link of this server to the OpenSearch BPC plugin ("os-bpc-plugin"): its REST endpoints
 * under /_bpc and the state of the websocket connection to it. The methods sending an action
 * return the HTTP status code of the plugin's answer (500 if the plugin could not be reached).
 */
public interface OpenSearchBpcPluginManager {

    /**
     * Whether the last REST call to the plugin succeeded.
     */
    enum PluginState {
        UNKNOWN,
        ACCESSIBLE,
        NOT_ACCESSIBLE,
        ERRORS
    }

    /**
     * The state of the websocket connection to the plugin. A change is fired as the property
     * "WebsocketState" of the event "de/solnotor/os-bpc-plugin".
     */
    enum WebsocketState {
        CONNECTED,
        DISCONNECTED,
        DISCONNECTED_DUE_TO_ERROR
    }

    /**
     * Reading the URL needs a setting and a service, which is why it declares both exceptions.
     */
    String getOpenSearchBpcPluginWebsocketUrl() throws ServiceNotFoundException, SettingException;

    PluginState getPluginState();

    WebsocketState getWebsocketState();

    /**
     * Per the enum doc, a change of this state is fired as an event.
     */
    void setWebsocketState(WebsocketState websocketState);

    /**
     * The latest errors, the oldest first.
     */
    List<OpenSearchBpcPluginError> getErrors();

    /**
     * The recorded error is listed by getErrors(). t may be null, since getThrowable() allows
     * null.
     */
    void addError(String message, Throwable t);

    /**
     * Overloads without an OpenSearchService look the service up themselves and throw
     * ServiceNotFoundException when it is unavailable.
     */
    OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig() throws ServiceNotFoundException;

    /**
     * The response also names the node that answered.
     */
    OpenSearchPluginDTOResponse<ConfigDTO> getOpenSearchBpcPluginConfig(OpenSearchService oss);

    /**
     * The filters this server registered at the plugin.
     */
    FiltersDTO getRegisteredFilters() throws ServiceNotFoundException;

    FiltersDTO getRegisteredFilters(OpenSearchService oss);

    /**
     * Throws JsonGenerationException when the filter cannot be written as JSON. Otherwise it
     * returns the plugin's HTTP status.
     */
    int registerFilter(FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException;

    int registerFilter(OpenSearchService oss, FilterDTO filter) throws JsonGenerationException;

    int unregisterFilter(FilterDTO filter) throws ServiceNotFoundException, JsonGenerationException;

    int unregisterFilter(OpenSearchService oss, FilterDTO filter) throws JsonGenerationException;

    /**
     * Removes every filter this server registered at the plugin.
     */
    int unregisterAllFilters() throws ServiceNotFoundException, JsonGenerationException;

    int unregisterAllFilters(OpenSearchService oss) throws JsonGenerationException;

    /**
     * Makes the filters registered for this server the given ones.
     */
    void registerFilters(FiltersDTO filtersToRegister) throws ServiceNotFoundException, JsonGenerationException;

    void registerFilters(OpenSearchService oss, FiltersDTO filtersToRegister) throws JsonGenerationException;

    ConnectedServersDTO getConnectedServers() throws ServiceNotFoundException;

    ConnectedServersDTO getConnectedServers(OpenSearchService oss);

    /**
     * Hands the given jobs to the plugin and returns its HTTP status.
     */
    int orchestrateReplicationJobs(ReplicationJobsDTO replicationJobs) throws ServiceNotFoundException, JsonGenerationException;

    /**
     * initiatedByUserSession is the user the action is sent on behalf of. The same holds for the
     * other actions that take a session.
     */
    int sendForcedStartOfReplicationJobAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendRestartOfReplicationJobAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendRefreshLookupJoinsOfReplicationJobAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendRefreshLookupJoinsOfAllReplicationJobsAction(UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendClearLookupJoinCachesOfReplicationJobsAction(UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException;

    int sendManualStartOfTailsyncAction(String replicationJobId, UserSession initiatedByUserSession) throws ServiceNotFoundException, JsonGenerationException;

    ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobsWithRuntimeStatsFromAllServers() throws ServiceNotFoundException;

    ReplicationJobsDetailsDTO getReplicationJobsDetails() throws ServiceNotFoundException;

    /**
     * Polls the replication job details once a second until all the given jobs are in the state.
     *
     * @return false if the timeout passed first or the waiting thread was interrupted
     */
    boolean waitUntilReplicationJobsAreInState(Set<String> replicationJobIDs, String state, long timeoutInSeconds) throws ServiceNotFoundException;

    /**
     * Read from the master server only, not from the node asked.
     */
    BackupJobInfosDTO getBackupJobInfosFromMasterServer() throws ServiceNotFoundException;

    int sendDeleteBackupJobAction(String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException;

    /**
     * @return the info of the backup the master server created
     */
    BackupSnapshotInfoDTO sendStartBackupJobAction(String backupJobIdentifier) throws ServiceNotFoundException, JsonGenerationException;

    /**
     * Returns the HTTP status of the plugin's answer, or 500 if the plugin could not be reached.
     */
    int sendScheduleBackupJobsAction(List<BackupJobScheduleActionEntryDTO> entries) throws ServiceNotFoundException, JsonGenerationException;
}
