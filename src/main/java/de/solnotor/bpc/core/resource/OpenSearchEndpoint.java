/*
 * Exposes a JAX-RS resource under "opensearch" for administering OpenSearch indices: listing them,
 * a compact alias-to-index list, reading settings and mappings, deleting, previewing and running a
 * reindex, and exporting an index as a zip. Each request gets its services from trackers that
 * onStartup creates and onShutdown stops, so onStartup must run before any request is served.
 * Reindex runs and index listings share the currentlyReindexing map under REINDEXING_LOCK. This
 * lets listIndices flag the indices being reindexed and lets both reindex endpoints refuse an
 * index that is already in progress. Failures in every endpoint become localized error responses
 * built by ErrorResponse, with the language taken from the request headers.
 */
package de.solnotor.bpc.core.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auditlog.SystemAuditLog;
import de.solnotor.bpc.api.auditlog.UserAuditLog;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.api.service.ExtOpenSearchService;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.indeximporter.IndexExporter;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.core.replicator.ReindexAction;
import de.solnotor.bpc.core.replicator.ReindexActionException;
import de.solnotor.bpc.core.replicator.ReplicationJob;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.service.OpenSearchSettingsCleaner;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.logservice.LogServiceModule;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.ObjectMapperPool;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

@Path("opensearch")
@Tag(name = "OpenSearch API", description = "These endpoints allow to list, delete and reindex OpenSearch indices as well as to receive index mappings.\n")
public class OpenSearchEndpoint {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchEndpoint.class);


    /**
     * Kept for building the trackers in onStartup and passed on to every ReindexAction the reindex
     * endpoints construct.
     */
    private final BundleContext bundleContext;

    /**
     * These four trackers stay null until onStartup runs, and every request method calls
     * getService on one of them.
     */
    private BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private BpcServicesTracker<ExtOpenSearchService> extOpenSearchServiceTracker;
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    /**
     * Static, so it is a single monitor for every instance of this endpoint. Every read and write
     * of currentlyReindexing in this class happens inside a block synchronized on it.
     */
    private static final Object REINDEXING_LOCK = new Object();
    /**
     * Maps a source index name to its target index name while a reindex runs. The value is null
     * from the moment the source is reserved until reindexIndex knows the target name. An entry is
     * removed when that reindex finishes, whether it succeeds or fails.
     */
    private final Map<String, String> currentlyReindexing;


    public OpenSearchEndpoint(BundleContext bundleContext) {
        LOGGER.info("OpenSearchEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;

        // A plain HashMap, which is why every access to it goes through REINDEXING_LOCK.
        this.currentlyReindexing = new HashMap<>();
    }

    /**
     * Creates the service trackers used by this endpoint.
     */
    public void onStartup() {
        LOGGER.info("onStartup");

        // The trackers are only created here, so this method has to run once before the endpoints
        // are used.
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        extOpenSearchServiceTracker = new BpcServicesTracker<>(bundleContext, ExtOpenSearchService.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Stops all service trackers of this endpoint.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationDisable = {SerializationFeature.FAIL_ON_EMPTY_BEANS})
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_LIST_INDICES", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK")
    )
    @OperationDescription(summary = "Get a list of all OpenSearch indices.", description = "Get a list of all OpenSearch indices.")
    @ReturnDescription("The requested data as JSON")
    public Response listIndices(@Context HttpHeaders hh) {
        LOGGER.info("listIndices");

        try {

            OpenSearchService oss = openSearchServiceTracker.getService();

            // The map is keyed by index name. The IndexInfo values are changed in place below and
            // then returned to the caller.
            Map<String, IndexInfo> indexInfos = oss.getIndexInfos();

            // Iterating under the lock keeps reindexIndex from adding or removing entries while
            // the loop runs.
            synchronized (REINDEXING_LOCK) {
                for (String reindexSource : currentlyReindexing.keySet()) {
                    String reindexTarget = currentlyReindexing.get(reindexSource);

                    // A target that is still null, or a name that has no entry in indexInfos, is
                    // skipped. For example, with the entry a-1 -> null only a-1 is flagged, and
                    // once the entry becomes a-1 -> a-2 both are flagged, provided a-2 exists.
                    if (reindexSource != null && indexInfos.containsKey(reindexSource)) {
                        IndexInfo reindexSourceIndexInfo = indexInfos.get(reindexSource);
                        reindexSourceIndexInfo.setReindexRunning(true);
                    }
                    if (reindexTarget != null && indexInfos.containsKey(reindexTarget)) {
                        IndexInfo reindexTargetIndexInfo = indexInfos.get(reindexTarget);
                        reindexTargetIndexInfo.setReindexRunning(true);
                    }
                }
            }

            // Only the IndexInfo objects are returned, so the response is a JSON array without the
            // map keys.
            return Response.ok(indexInfos.values()).build();

        } catch (Exception ex) {
            // Any exception, including one from getting the service, becomes a localized error
            // response instead of propagating.
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    /**
     * This endpoint needs only a user session, not the OPENSEARCH_ADMIN role or a right, because
     * it returns names only.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @BpcUserSessionRequired
    @Path("/indices/compact")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK")
    )
    @OperationDescription(summary = "Get a compact list of OpenSearch indices.", description = "Get a compact list of OpenSearch indices. Can be used for example in a combo box.")
    @ReturnDescription("The requested data as JSON")
    public Response getCompactIndicesList(@Context HttpHeaders hh) {
        LOGGER.info("getCompactIndicesList");

        try {

            OpenSearchService oss = openSearchServiceTracker.getService();

            // Each key is an alias, or the index's own name when the index has no alias. Each
            // value is the set of index names behind that key.
            Map<String, Set<String>> result = new HashMap<>();

            Map<String, IndexInfo> indexInfos = oss.getIndexInfos();
            for (String indexName : indexInfos.keySet()) {

                IndexInfo indexInfo = indexInfos.get(indexName);

                // skip all indices which are not opened
                if (!indexInfo.isInState("open")) continue;

                // skip all indices which starts with "." (that are internal indices)
                if (indexName.startsWith(".")) continue;

                // Hidden indices are left out as well, so only open, non-internal, visible indices
                // reach the grouping below.
                if (indexInfo.isHidden()) continue;

                // For example, if i1 has aliases {logs}, i2 has {logs, audit} and i3 has none, the
                // result is logs=[i1,i2], audit=[i2] and i3=[].
                if (indexInfo.getAliases().isEmpty()) {
                    result.put(indexName, new HashSet<>());
                } else {
                    for (String alias : indexInfo.getAliases()) {
                        // When several indices share an alias, they are collected into the same
                        // set; the set also means no index name appears twice under one key.
                        if (result.containsKey(alias)) {
                            Set<String> alreadySetAlternativeNames = result.get(alias);
                            alreadySetAlternativeNames.add(indexName);
                        } else {
                            Set<String> alternativeNames = new HashSet<>();
                            alternativeNames.add(indexName);
                            result.put(alias, alternativeNames);
                        }
                    }
                }
            }

            // Each key becomes an object of the form {"alias": name, "indices": [...]}. The list
            // follows HashMap iteration order, so callers cannot rely on the order.
            List<Map<String, Object>> resultList = new ArrayList<>();
            result.forEach((alias, indices) -> {
                Map<String, Object> entry = new HashMap<>();
                entry.put("alias", alias);
                entry.put("indices", indices);
                resultList.add(entry);
            });

            return Response.ok(resultList).build();

        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationDisable = {SerializationFeature.FAIL_ON_EMPTY_BEANS})
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_GET_MAPPING", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/mapping/{indexName}")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK")
    )
    @OperationDescription(summary = "Get the settings and mappings of an OpenSearch index.", description = "Get the settings and mappings of an OpenSearch index.")
    @ReturnDescription("The requested data as JSON")
    public Response getMapping(@PathParam("indexName") @Parameter(description = "the name of the index") String indexName, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("getMapping indexName={}", indexName);

        try {

            OpenSearchService oss = openSearchServiceTracker.getService();

            Map<String, Object> result = new HashMap<>();
            // Settings and mappings come from two separate service calls and are combined into one
            // object with the keys "settings" and "mappings".
            result.put("settings", oss.getSettings(indexName));
            result.put("mappings", oss.getMapping(indexName));

            return Response.ok(result).build();

        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }


    @DELETE
    @JacksonFeatures(serializationDisable = {SerializationFeature.FAIL_ON_EMPTY_BEANS})
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_DELETE_INDEX", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/operations/{indexName}")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK")
    )
    @OperationDescription(summary = "Delete an OpenSearch index.", description = "Delete an OpenSearch index.")
    public Response deleteIndex(@PathParam("indexName") @Parameter(description = "the name of the index to delete") String indexName, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("deleteIndex indexName={}", indexName);

        try {

            ExtOpenSearchService extOpenSearchService = extOpenSearchServiceTracker.getService();

            try {
                // The user session is passed to the service together with the index name.
                extOpenSearchService.deleteIndex(indexName, userSession);
                return Response.ok("Index " + indexName + " successfully deleted").build();
            } catch (OpenSearchRelatedException ex) {
                // A failure the service reports as OpenSearchRelatedException gives a plain-text
                // 500 naming the index. Any other exception falls through to the outer catch,
                // where it is logged and turned into a localized error response.
                return Response.serverError().status(Response.Status.INTERNAL_SERVER_ERROR).entity("Index " + indexName + " was not deleted").build();
            }

        } catch (Exception ex) {
            LOGGER.error("Failed to delete the index '" + indexName + "'.", ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_REINDEX", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/reindex/{indexName}")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK")
    )
    @OperationDescription(summary = "Get the information what a reindex action would do with the index settings and mappings.", description = "Get the information what a reindex action would do with the index settings and mappings.")
    @ReturnDescription("The old and new index settings and mappings as JSON")
    public Response getReindexIndexInfo(@PathParam("indexName") @Parameter(description = "the name of the index") String indexName, @QueryParam("copyIndexMapping") @DefaultValue("true") @Parameter(description = "`true` to copy the index mapping, otherwise `false`") boolean copyIndexMapping, @QueryParam("copyMetaData") @DefaultValue("true") @Parameter(description = "`true` to copy the meta data, otherwise `false`") boolean copyMetaData, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("getReindexIndexInfo indexName={}, copyIndexMapping={}, copyMetaData={}", indexName, copyIndexMapping, copyMetaData);

        // check if same index is not already being reindex
        synchronized (REINDEXING_LOCK) {
            // This only checks the map and does not reserve the name. The lock is released before
            // the preview is built, so a reindex of the same index may start while the preview is
            // being computed.
            if (currentlyReindexing.containsKey(indexName)) {
                return ErrorResponse.forException(new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALREADY_STARTED, "Reindex of index '${index}' is already running.", MapUtil.mapOf("index", indexName)))
                        .usingTracker(errorResponseServiceTracker)
                        .languageFrom(hh)
                        .build();
            }
        }

        try {

            OpenSearchService oss = openSearchServiceTracker.getService();
            ModuleManager moduleManager = moduleManagerTracker.getService();

            // Both modules are needed to find the replication jobs and log services whose target
            // aliases point at this index.
            ReplicationModule replicationModule = moduleManager.getModuleByClass(ReplicationModule.class);
            LogServiceModule logServiceModule = moduleManager.getModuleByClass(LogServiceModule.class);

            // The index's aliases drive both lookups below; the index name itself is not used for
            // them.
            Set<String> aliasesForIndexName = oss.getAliasesForIndexName(indexName);

            List<ReplicationJob> relatedReplicationJobs = replicationModule.getReplicationJobsUsingTargetIndexAliases(aliasesForIndexName);
            List<LogServiceModuleInstance> relatedLogServices = logServiceModule.getLogServicesUsingTargetIndexAliases(aliasesForIndexName);

            Map<String, ?> defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();
            List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();

            // false is passed for deleteSourceIndexAfterwards and perform() is never called. The
            // action is only built so that its source and target settings and mappings can be read
            // below.
            ReindexAction reindexAction = new ReindexAction(bundleContext, oss, indexName, copyIndexMapping, copyMetaData, false, defaultIndexCreationSettings, defaultDynamicTemplates);
            reindexAction.setRelatedReplicationJobs(relatedReplicationJobs);
            reindexAction.setRelatedLogServices(relatedLogServices);

            // The response is assembled from fragments that are each serialized separately. For
            // example, the body has the form
            // {"source":{"settings":{...},"mappings":{...}},"target":{"settings":{...},"mappings":{...}}}.
            // The spaces added between fragments are only whitespace inside the JSON.
            String result = "";
            result += "{";
            result += "  \"source\": {";
            // Both source and target settings are passed through OpenSearchSettingsCleaner before
            // serialization, so the two sides are filtered the same way.
            result += "    \"settings\":" + createMapOrderedByKeysAsJsonString(OpenSearchSettingsCleaner.clearSettingsMapFromKnownPrivateSettings(reindexAction.getSourceIndexSettings()));
            result += "    ,";
            result += "    \"mappings\":" + createMapOrderedByKeysAsJsonString(reindexAction.getSourceIndexMappings());
            result += "  },";
            result += "  \"target\": {";
            result += "    \"settings\":" + createMapOrderedByKeysAsJsonString(OpenSearchSettingsCleaner.clearSettingsMapFromKnownPrivateSettings(reindexAction.getIndexSettingsOfTemporarilyCreateTargetIndex()));
            result += "    ,";
            result += "    \"mappings\":" + createMapOrderedByKeysAsJsonString(reindexAction.getTargetIndexMappings());
            result += "  }";
            result += "}";

            return Response.ok(result).build();

        } catch (Exception ex) {
            LOGGER.error("Failed to get the reindex infos of the index '{}'.", indexName, ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }

    }

    private String createMapOrderedByKeysAsJsonString(Map<String, ?> map) throws JsonProcessingException {
        // The mapper is configured here to write map entries sorted by key, so source and target
        // are serialized in the same key order.
        ObjectMapper om = ObjectMapperPool.createCustomizedObjectMapper();
        om.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        return om.writeValueAsString(map);
    }


    @POST
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_REINDEX", message = "Not allowed to handle OpenSearch indices")
    @Path("/indices/reindex/{indexName}")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK")
    )
    @OperationDescription(summary = "Perform a reindex action.", description = "Perform a reindex action.")
    public Response reindexIndex(@PathParam("indexName") @Parameter(description = "the name of the index to reindex") String indexName, @QueryParam("copyIndexMapping") @DefaultValue("true") @Parameter(description = "`true` to copy the index mapping, otherwise `false`") boolean copyIndexMapping, @QueryParam("copyMetaData") @DefaultValue("true") @Parameter(description = "`true` to copy the meta data, otherwise `false`") boolean copyMetaData, @QueryParam("deleteSourceIndexAfterwards") @DefaultValue("false") @Parameter(description = "`true` to delete the source index afterwards, `false` to close it instead") boolean deleteSourceIndexAfterwards, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("reindexIndex indexName={}, copyIndexMapping={}, copyMetaData={}, deleteSourceIndexAfterwards={}", indexName, copyIndexMapping, copyMetaData, deleteSourceIndexAfterwards);

        // check if same index is not already being reindex

        synchronized (REINDEXING_LOCK) {
            // The check and the put (value null, target not yet known) happen in one synchronized
            // block. This way, of two concurrent requests for the same index, only one reserves it
            // and the other gets REINDEX_ACTION_ALREADY_STARTED.
            if (currentlyReindexing.containsKey(indexName)) {
                return ErrorResponse.forException(new ReindexActionException(CoreErrorCode.REINDEX_ACTION_ALREADY_STARTED, "Reindex of index '${index}' is already running.", MapUtil.mapOf("index", indexName)))
                        .usingTracker(errorResponseServiceTracker)
                        .languageFrom(hh)
                        .build();
            }

            // set index as currently being reindexed with an unknown target index name
            currentlyReindexing.put(indexName, null);
        }

        // Everything after the reservation sits inside this try, whose outer finally removes the
        // map entry. The reservation is therefore released on success, on a thrown exception and
        // on an error response alike.
        try {

            OpenSearchService oss = openSearchServiceTracker.getService();
            ModuleManager moduleManager = moduleManagerTracker.getService();

            ReplicationModule replicationModule = moduleManager.getModuleByClass(ReplicationModule.class);
            LogServiceModule logServiceModule = moduleManager.getModuleByClass(LogServiceModule.class);

            // check if index can be reindexed

            Set<String> aliasesForIndexName = oss.getAliasesForIndexName(indexName);

            BpcIndicesMigrator migrator = new BpcIndicesMigrator(oss);
            // The migration check only applies to indices that isMigratableIndex accepts; any
            // other index skips it.
            if (migrator.isMigratableIndex(aliasesForIndexName)) {
                if (migrator.mustBeMigrated(aliasesForIndexName)) {
                    // Throwing here leads to the outer catch, which logs the failure and returns
                    // an error response. The finally then releases the reservation before any
                    // replication job has been touched.
                    throw new ReindexActionException(CoreErrorCode.REINDEX_ACTION_MIGRATION_NECESSARY, "Reindex of index '${index}' is not possible, as a migration is necessary first.", MapUtil.mapOf("index", indexName));
                }
            }

            List<ReplicationJob> relatedReplicationJobs = replicationModule.getReplicationJobsUsingTargetIndexAliases(aliasesForIndexName);

            // Collecting the IDs into a set drops duplicate job IDs. An empty set decides that no
            // stop or restart is sent to the replication module.
            Set<String> relatedReplicationJobIDs = new HashSet<>();
            for (ReplicationJob relatedReplicationJob : relatedReplicationJobs) {
                relatedReplicationJobIDs.add(relatedReplicationJob.getId());
            }

            List<LogServiceModuleInstance> relatedLogServices = logServiceModule.getLogServicesUsingTargetIndexAliases(aliasesForIndexName);

            if (!relatedReplicationJobIDs.isEmpty()) {
                // The flag true asks for the jobs to be stopped temporarily. The method waits
                // until they have stopped before the action is built and performed, so no job
                // keeps running against the index during the reindex.
                replicationModule.sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily(relatedReplicationJobIDs, true);
                SystemAuditLog.info("ReplicationJobsOrchestration", "Replication jobs orchestration started due to the jobs '" + relatedReplicationJobIDs + "' that must be temporarily stopped. Caused by reindex action of index '" + indexName + "'.");

                replicationModule.waitUntilReplicationJobsAreStopped(relatedReplicationJobIDs);
            }

            Map<String, ?> defaultIndexCreationSettings = oss.getDefaultIndexCreationSettings();
            List defaultDynamicTemplates = oss.getDefaultDynamicTemplates();

            // Unlike the preview, this action receives the caller's deleteSourceIndexAfterwards
            // flag.
            ReindexAction reindexAction = new ReindexAction(bundleContext, oss, indexName, copyIndexMapping, copyMetaData, deleteSourceIndexAfterwards, defaultIndexCreationSettings, defaultDynamicTemplates);
            reindexAction.setRelatedReplicationJobs(relatedReplicationJobs);
            reindexAction.setRelatedLogServices(relatedLogServices);

            // set index as currently being reindexed with the now known target index name
            synchronized (REINDEXING_LOCK) {
                // Replacing the null value with the target name lets listIndices flag the new
                // target index as being reindexed as well.
                currentlyReindexing.put(indexName, reindexAction.getTargetIndexName());
            }

            // The inner finally sends the restart for the stopped jobs whether perform() succeeds
            // or throws. An exception from perform() still reaches the outer catch after the
            // restart.
            try {

                reindexAction.perform();

                // The user audit entry is written only when perform() returns normally.
                UserAuditLog.info(userSession, "OpenSearchIndexReindexed", "OpenSearch index '" + reindexAction.getSourceIndexName() + "' with the alias '" + reindexAction.getAliasName() + "' reindexed to '" + reindexAction.getTargetIndexName() + "'.", reindexAction.getSourceIndexName(), reindexAction.getTargetIndexName());

            } finally {

                if (!relatedReplicationJobIDs.isEmpty()) {
                    // The flag false reverses the temporary stop sent before the reindex.
                    replicationModule.sendReplicationJobsToPluginForOrchestrationForJobsToStopTemporarily(relatedReplicationJobIDs, false);
                    SystemAuditLog.info("ReplicationJobsOrchestration", "Replication jobs orchestration started due to the jobs '" + relatedReplicationJobIDs + "' that must be restarted. Caused by reindex action of index '" + indexName + "'.");

                    // The response is held until the jobs report running again.
                    replicationModule.waitUntilReplicationJobsAreRunning(relatedReplicationJobIDs);
                }

            }

            return Response.ok("Index " + indexName + " successfully reindexed").build();

        } catch (Exception ex) {
            LOGGER.error("Failed to reindex the index '{}'.", indexName, ex);
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        } finally {

            // set index as finished with being reindexed
            synchronized (REINDEXING_LOCK) {
                // Removing the entry under the lock allows a new reindex, and a new preview, of
                // this index.
                currentlyReindexing.remove(indexName);
            }
        }

    }


    @GET
    @Produces("application/zip")
    @BpcRoleOrRightRequired(role = "OPENSEARCH_ADMIN", right = "OPENSEARCH_EXPORT_INDEX", message = "Not allowed to export OpenSearch indices")
    @Path("/indices/export/{indexName}")
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK")
    )
    @OperationDescription(summary = "Exports the specified index in a zip file format.", description = "Exports the specified index in a zip file format.\n\nThe file is similar to the export of the BPC OpenSearch tool, containing a mapping.json, a settings.json and a data.ndjson file.\n")
    @ReturnDescription("A zip file as a download.")
    public Response exportIndex(@PathParam("indexName") @Parameter(description = "the name or alias of the index") String indexName, @Context UserSession userSession, @Context HttpHeaders hh) {
        LOGGER.info("exportIndex indexName={}", indexName);

        try {

            OpenSearchService oss = openSearchServiceTracker.getService();

            // The default download name is the requested name followed by .zip.
            String filename = indexName + ".zip";

            // A failed alias lookup is ignored on purpose, and the download keeps the default
            // name.
            try {
                Set<String> aliases = oss.getAliasesForIndexName(indexName);
                if (!aliases.isEmpty()) {
                    // When aliases exist, the first one the set's iterator yields names the file.
                    // For example, index data-000002 with the alias data downloads as data.zip.
                    filename = aliases.iterator().next() + ".zip";
                }
            } catch (OpenSearchRelatedException ignored) {
            }

            IndexExporter exporter = new IndexExporter(oss);

            // The StreamingOutput's write runs when the JAX-RS runtime writes the response body,
            // which is after this method has returned. An exception thrown while writing the zip
            // therefore does not reach the catch below.
            StreamingOutput zipStream = exporter.createZipOutputStream(indexName);

            // The attachment Content-Disposition header tells clients to save the body as a file
            // under the chosen name.
            return Response.ok(zipStream)
                    .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                    .build();

        } catch (Exception ex) {
            return ErrorResponse.forException(ex).languageFrom(hh).usingTracker(errorResponseServiceTracker).build();
        }
    }

}
