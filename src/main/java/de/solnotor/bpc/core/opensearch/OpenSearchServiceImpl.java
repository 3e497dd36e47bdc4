/*
 * Implements the core OpenSearchService over one RestHighLevelClient, built from the host, port
 * and scheme in the core configuration. The constructor waits for the cluster and then prepares
 * the core bundle's managed indices through a ManagedIndicesHandlerImpl that calls back into this
 * service. Most client calls go through call or callIndex. Both turn IOException and
 * OpenSearchException into OpenSearchRelatedException, and callIndex also turns a missing index
 * into OpenSearchIndexNotFoundException. Cat, task and node statistics are read as JSON through
 * the low-level client in getJson. Index generations are named after their alias and resolved from
 * their names. Index states, creation defaults and the release version live in fields shared by
 * all callers.
 */
package de.solnotor.bpc.core.opensearch;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.opensearch.SearchScrollIterator;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.OpenSearchException;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthResponse;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.flush.FlushRequest;
import org.opensearch.action.admin.indices.open.OpenIndexRequest;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.opensearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.opensearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.index.IndexResponse;
import org.opensearch.action.ingest.DeletePipelineRequest;
import org.opensearch.action.ingest.GetPipelineRequest;
import org.opensearch.action.ingest.GetPipelineResponse;
import org.opensearch.action.ingest.PutPipelineRequest;
import org.opensearch.action.search.ClearScrollRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.IndicesOptions;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.ResponseException;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CloseIndexRequest;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.GetIndexRequest;
import org.opensearch.client.indices.GetIndexResponse;
import org.opensearch.client.indices.GetIndexTemplatesRequest;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.IndexTemplateMetadata;
import org.opensearch.client.indices.PutIndexTemplateRequest;
import org.opensearch.client.indices.PutMappingRequest;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.cluster.metadata.AliasMetadata;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.common.bytes.BytesArray;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.index.reindex.ReindexRequest;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The OpenSearch service of the core, over one RestHighLevelClient.
 *
 * <p>
 * BPC index names are {@code alias-major.minor.bugfix-yyyyMMdd-HHmmssSSS} (UTC), the release
 * version being the core version. The index meta data is the {@code _meta} object of the mapping;
 * its key {@value #META_DATA_KEY_MODEL_VERSION} holds the model version. A lock on an index is
 * the existence of the hidden index {@code <index>_creation_lock}.
 * </p>
 */
public class OpenSearchServiceImpl implements OpenSearchService {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchServiceImpl.class);

    /**
     * The key inside the mapping's _meta that holds the model version. getModelVersion and
     * setModelVersion use it, as do the managed-index and configuration handlers.
     */
    public static final String META_DATA_KEY_MODEL_VERSION = "modelVersion";

    private static final String CONFIGURATION_HOST = "de.solnotor.bpc.core.opensearch.host";
    private static final String CONFIGURATION_PORT = "de.solnotor.bpc.core.opensearch.port";
    private static final String CONFIGURATION_SCHEME = "de.solnotor.bpc.core.opensearch.scheme";

    /**
     * Appended to the locked index name, e.g. orders becomes orders_creation_lock.
     */
    private static final String LOCK_INDEX_SUFFIX = "_creation_lock";
    /**
     * Pipeline names are the alias (or index name) plus this suffix. ATTACHMENTS_FIELD is the
     * document field the attachment processor reads.
     */
    private static final String ATTACHMENTS_PIPELINE_SUFFIX = "_attachments";
    private static final String ATTACHMENTS_FIELD = "data";

    /**
     * Limit for the start-up wait in the constructor. The service is still constructed if
     * OpenSearch does not answer within it.
     */
    private static final int WAIT_FOR_OPENSEARCH_ON_START_IN_SECONDS = 60;
    /**
     * 24 * 60 * 60 = 86400 seconds, the polling limit that reindex passes to
     * waitForTaskCompletionByPollingStatus.
     */
    private static final long REINDEX_TIMEOUT_IN_SECONDS = 24 * 60 * 60;

    /** alias, release version, date, time */
    private static final Pattern BPC_INDEX_NAME = Pattern.compile("^(.+)-([0-9]+\\.[0-9]+\\.[0-9]+)-([0-9]{8})-([0-9]*)$");
    /**
     * Anchored at the start and used with find, so a version with a suffix is cut to its three
     * numbers: 1.2.3-SNAPSHOT gives 1.2.3. Fewer than three numbers do not match.
     */
    private static final Pattern RELEASE_VERSION = Pattern.compile("^([0-9]+\\.[0-9]+\\.[0-9]+)");
    /**
     * Produces 8 digits, a hyphen and 9 digits (HHmmss plus milliseconds), the form
     * getCreationTimestampOfIndexName parses back. UTC makes names independent of the server's
     * time zone.
     */
    private static final DateTimeFormatter INDEX_NAME_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS").withZone(ZoneOffset.UTC);
    /**
     * Millisecond ISO format; with UTC the XXX offset is written as Z.
     */
    private static final DateTimeFormatter OPENSEARCH_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    /** All indices, open or closed, hidden or not. */
    private static final IndicesOptions ALL_INDICES = IndicesOptions.fromOptions(true, true, true, true, true);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final BundleContext bundleContext;
    private final BpcServicesTracker<CoreBundleConfiguration> coreBundleConfigurationTracker;
    private final String host;
    private final int port;
    private final String scheme;
    private final RestHighLevelClient client;
    private final ManagedIndicesHandlerImpl managedIndicesHandler;
    /**
     * One state object per index or alias name, created lazily by getIndexState.
     * deleteIndexWithException resets the states of the deleted index and of its alias.
     */
    private final Map<String, BpcIndexState> indexStates = new ConcurrentHashMap<>();

    /**
     * Defaults set from outside. Volatile, so a value set on one thread is seen by index creations
     * on others. The maps and lists are kept as given, not copied.
     */
    private volatile Map<String, Object> defaultIndexCreationSettings;
    private volatile List defaultDynamicTemplates;
    /**
     * Cached major.minor.bugfix, filled by the first getReleaseVersion call.
     */
    private volatile String releaseVersion;

    /**
     * Reads host, port and scheme from the core configuration, creates the client and waits for
     * OpenSearch.
     */
    public OpenSearchServiceImpl(BundleContext bundleContext) throws ServiceNotFoundException {
        LOGGER.info("OpenSearchServiceImpl bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
        this.coreBundleConfigurationTracker = new BpcServicesTracker<>(bundleContext, CoreBundleConfiguration.class);

        // A missing core configuration service ends construction with ServiceNotFoundException. A
        // non-numeric port makes Integer.parseInt throw NumberFormatException.
        Dictionary<String, Object> properties = this.coreBundleConfigurationTracker.getService().getConfiguration().getProperties();
        this.host = getProperty(properties, CONFIGURATION_HOST, "127.0.0.1");
        this.port = Integer.parseInt(getProperty(properties, CONFIGURATION_PORT, "9200"));
        this.scheme = getProperty(properties, CONFIGURATION_SCHEME, "http");
        LOGGER.info("OpenSearch: {}://{}:{}", this.scheme, this.host, this.port);

        // Created without a customizer, so it uses the client library defaults. This is the client
        // that shutdownService closes.
        this.client = createClient(null);
        // The handler receives this service before the constructor has finished. Its constructor
        // only stores the reference, and the handler is first used below, once the client exists.
        this.managedIndicesHandler = new ManagedIndicesHandlerImpl(this);

        try {
            // The managed indices are prepared after the wait even when the wait fails. Any errors
            // from that preparation are then logged, not thrown.
            if (!waitForOpenSearch(WAIT_FOR_OPENSEARCH_ON_START_IN_SECONDS)) {
                LOGGER.error("OpenSearch at {}://{}:{} is not available.", this.scheme, this.host, this.port);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller and goes on to the managed indices
            // without waiting further.
            Thread.currentThread().interrupt();
        }

        // The core bundle declares its own managed indices (e.g. bpc-notification).
        try {
            this.managedIndicesHandler.prepareManagedIndices(bundleContext.getBundle());
        } catch (OpenSearchRelatedException ex) {
            LOGGER.error("Failed to prepare the managed indices of the core bundle.", ex);
        }
    }

    private static String getProperty(Dictionary<String, Object> properties, String key, String defaultValue) {
        Object value = properties == null ? null : properties.get(key);
        // Values are trimmed, and an empty or whitespace-only value counts as missing. For
        // example, " 9201 " gives 9201, and "  " gives the default.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString().trim();
    }

    @Override
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        // Trackers are stopped before the client is closed. After this, the client returned by
        // getClient can no longer send requests.
        BpcServicesTracker.stopAll(this);
        try {
            this.client.close();
        } catch (IOException ex) {
            LOGGER.error("Failed to close the OpenSearch client.", ex);
        }
    }

    // ---------------------------------------------------------------- client

    @Override
    public RestHighLevelClient getClient() {
        return this.client;
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public String getScheme() {
        return this.scheme;
    }

    @Override
    public String getOpenSearchVersion() {
        try {
            // Returns null instead of throwing when OpenSearch is unreachable or answers with an
            // error.
            return this.client.info(RequestOptions.DEFAULT).getVersion().getNumber();
        } catch (IOException | OpenSearchException ex) {
            LOGGER.error("Failed to get the OpenSearch version.", ex);
            return null;
        }
    }

    @Override
    public RestHighLevelClient createClient(CreateClientCustomizerCallback callback) {
        // Each call builds a new client for the same host, port and scheme. The returned client is
        // not tracked here, so the caller must close it.
        RestClientBuilder builder = RestClient.builder(new HttpHost(this.host, this.port, this.scheme));
        if (callback != null) {
            // Lets the caller adjust the builder, e.g. timeouts or credentials, before the client
            // is built.
            callback.customize(builder);
        }
        return new RestHighLevelClient(builder);
    }

    @Override
    public boolean waitForOpenSearch(int maxTimeinSeconds, String... hosts) throws InterruptedException {
        LOGGER.info("waitForOpenSearch maxTimeinSeconds={}, hosts={}", maxTimeinSeconds, hosts);
        // The names are checked as indices: they must be at least yellow, as the whole cluster
        // must be when no name is given.
        long deadline = System.currentTimeMillis() + maxTimeinSeconds * 1000L;
        // A do-while, so the cluster is asked at least once, even with a limit of 0 seconds. After
        // each failed round it sleeps one second, until the deadline has passed.
        do {
            try {
                if (this.client.ping(RequestOptions.DEFAULT)) {
                    // The health request waits at most for the time left, and never less than 1
                    // ms, so a round just before the deadline is not sent with a zero or negative
                    // timeout.
                    long remaining = Math.max(1, deadline - System.currentTimeMillis());
                    // The optional names become the indices of the health request; null or no
                    // names mean the whole cluster.
                    ClusterHealthRequest request = new ClusterHealthRequest(hosts == null ? new String[0] : hosts)
                            .waitForYellowStatus()
                            .timeout(TimeValue.timeValueMillis(remaining));
                    ClusterHealthResponse health = this.client.cluster().health(request, RequestOptions.DEFAULT);
                    // Yellow or green within the given time counts as ready. A timed-out or red
                    // answer leads to another round.
                    if (!health.isTimedOut() && health.getStatus() != ClusterHealthStatus.RED) {
                        return true;
                    }
                }
            } catch (IOException | OpenSearchException ex) {
                // Connection and server errors are only logged at debug level, and the loop
                // retries.
                LOGGER.debug("OpenSearch not ready: {}", ex.getMessage());
            }
            Thread.sleep(1000);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    // ---------------------------------------------------------------- defaults and states

    @Override
    public void setDefaultIndexCreationSettings(Map<String, Object> settings) {
        // Stored as given, so later changes the caller makes to the map are seen by later index
        // creations.
        this.defaultIndexCreationSettings = settings;
    }

    @Override
    public Map<String, Object> getDefaultIndexCreationSettings() {
        return this.defaultIndexCreationSettings;
    }

    @Override
    public void setDefaultDynamicTemplates(List templates) {
        this.defaultDynamicTemplates = templates;
    }

    @Override
    public List getDefaultDynamicTemplates() {
        return this.defaultDynamicTemplates;
    }

    @Override
    public ManagedIndicesHandler getManagedIndicesHandler() {
        return this.managedIndicesHandler;
    }

    @Override
    public boolean hasIndexState(String indexName) {
        return this.indexStates.containsKey(indexName);
    }

    @Override
    public BpcIndexState getIndexState(String indexName) {
        // Created once per name and then shared by all callers; hasIndexState checks without
        // creating one.
        return this.indexStates.computeIfAbsent(indexName, name -> new BpcIndexState(this, name));
    }

    // ---------------------------------------------------------------- indices

    @Override
    public boolean existsIndex(String indexName) throws OpenSearchRelatedException {
        // Also true for an alias name, since the exists request resolves aliases.
        return call(c -> c.indices().exists(new GetIndexRequest(indexName), RequestOptions.DEFAULT));
    }

    @Override
    public boolean createIndex(String baseName) throws OpenSearchRelatedException {
        // Creates a new generation for the alias with default settings and mapping. The result is
        // true when the returned name is non-empty, i.e. the creation was acknowledged.
        return !createIndex(newIndexNameForAlias(baseName), baseName, null, null).isEmpty();
    }

    @Override
    public boolean createIndex(String indexName, Map<String, Object> settings) throws OpenSearchRelatedException {
        // Unlike the other overloads, this one uses the name as given, sets no alias and applies
        // no default settings or mapping.
        CreateIndexRequest request = new CreateIndexRequest(indexName);
        if (settings != null && !settings.isEmpty()) {
            request.settings(settings);
        }
        return create(request);
    }

    @Override
    public String createIndex(String baseName, Map<String, Object> settings, Map<String, Object> dynamicTemplates) throws OpenSearchRelatedException {
        return createIndex(newIndexNameForAlias(baseName), baseName, settings, dynamicTemplates);
    }

    @Override
    public String createIndex(String indexName, String aliasName, Map<String, Object> settings, Map<String, Object> dynamicTemplates)
            throws OpenSearchRelatedException {
        LOGGER.info("createIndex indexName={}, aliasName={}", indexName, aliasName);
        CreateIndexRequest request = new CreateIndexRequest(indexName);

        // Empty settings count as none: {} falls back to defaultIndexCreationSettings. If that is
        // also null, the cluster defaults apply.
        Map<String, Object> indexSettings = settings == null || settings.isEmpty() ? this.defaultIndexCreationSettings : settings;
        if (indexSettings != null && !indexSettings.isEmpty()) {
            request.settings(indexSettings);
        }

        // The given map is the mapping; without one, the default dynamic templates make it.
        Map<String, Object> mapping = new HashMap<>();
        if (dynamicTemplates != null && !dynamicTemplates.isEmpty()) {
            mapping.putAll(dynamicTemplates);
        } else if (this.defaultDynamicTemplates != null && !this.defaultDynamicTemplates.isEmpty()) {
            mapping.put("dynamic_templates", this.defaultDynamicTemplates);
        }
        if (!mapping.isEmpty()) {
            request.mapping(mapping);
        }

        // An unacknowledged creation returns an empty string and sets no alias. An index that
        // already exists makes create throw ResourceAlreadyExistsException.
        if (!create(request)) {
            return "";
        }
        if (aliasName != null) {
            // The alias is moved only after the index exists. The same request removes it from all
            // older generations, so readers switch to the new index in one step.
            moveAliasName(aliasName, indexName);
        }
        return indexName;
    }

    /**
     * An existing index comes out as ResourceAlreadyExistsException, as migrations expect.
     */
    private boolean create(CreateIndexRequest request) throws OpenSearchRelatedException {
        try {
            return this.client.indices().create(request, RequestOptions.DEFAULT).isAcknowledged();
        } catch (OpenSearchException ex) {
            if (isOfType(ex, "resource_already_exists_exception")) {
                // ResourceAlreadyExistsException is unchecked, so it escapes this method's throws
                // clause. acquireLock catches it to report a lock that is already held.
                throw new ResourceAlreadyExistsException("index [{}] already exists", request.index());
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    @Override
    public Map<String, Object> getMapping(String indexName) {
        try {
            MappingMetadata mappingMetadata = getMappingMetaData(indexName);
            // Any failure, including a missing index or an empty mapping, gives null; callers
            // treat null as no mapping.
            return mappingMetadata.sourceAsMap();
        } catch (Exception ex) {
            LOGGER.warn("Failed to get the mapping of the index '{}': {}", indexName, ex.getMessage());
            return null;
        }
    }

    @Override
    public MappingMetadata getMappingMetaData(String indexName)
            throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException {
        Map<String, MappingMetadata> mappings = callIndex(c -> c.indices().getMapping(new GetMappingsRequest().indices(indexName), RequestOptions.DEFAULT).mappings(), indexName);
        // A name or alias can resolve to several indices; the TreeMap picks the alphabetically
        // first index's mapping. Example: an alias on x-a and x-b returns the mapping of x-a.
        MappingMetadata mappingMetadata = mappings.isEmpty() ? null : new TreeMap<>(mappings).firstEntry().getValue();
        // An index without any mapped fields has an empty source map and is treated like a missing
        // mapping.
        if (mappingMetadata == null || mappingMetadata.sourceAsMap().isEmpty()) {
            throw new OpenSearchIndexMappingNotFoundException(indexName);
        }
        return mappingMetadata;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSettings(String indexName) {
        try {
            Map<String, Settings> settings = call(c -> c.indices().getSettings(new GetSettingsRequest().indices(indexName), RequestOptions.DEFAULT).getIndexToSettings());
            if (settings.isEmpty()) {
                return null;
            }
            XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
            // As in getMappingMetaData, several matching indices resolve to the alphabetically
            // first one. Its settings are written as a JSON object and parsed back into plain
            // maps.
            new TreeMap<>(settings).firstEntry().getValue().toXContent(builder, ToXContent.EMPTY_PARAMS);
            builder.endObject();
            // Only the object under index is returned, so keys come without the index. prefix,
            // e.g. number_of_shards.
            return (Map<String, Object>) XContentHelper.convertToMap(BytesReference.bytes(builder), false, XContentType.JSON).v2().get("index");
        } catch (OpenSearchRelatedException | IOException ex) {
            LOGGER.error("Failed to get the settings of the index '{}'.", indexName, ex);
            return null;
        }
    }

    @Override
    public Map<String, String> getFieldsTypeMapping(String indexName) {
        Map<String, String> result = new TreeMap<>();
        Map<String, Object> mapping = getMapping(indexName);
        if (mapping != null) {
            // Starts at the top-level properties with an empty prefix; a mapping without
            // properties yields an empty map.
            addFieldTypes(result, "", mapping.get("properties"));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void addFieldTypes(Map<String, String> result, String prefix, Object properties) {
        // Stops on null and on anything that is not an object, which ends the recursion at leaf
        // fields.
        if (!(properties instanceof Map)) {
            return;
        }
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) properties).entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> field = (Map<String, Object>) entry.getValue();
            String path = prefix + entry.getKey();
            // Object fields without an explicit type get no entry of their own; only their
            // sub-fields do.
            if (field.get("type") != null) {
                result.put(path, field.get("type").toString());
            }
            // Multi-fields (fields) and object sub-fields (properties) are both walked with a
            // dotted prefix. Example: {a:{type:text, fields:{raw:{type:keyword}}},
            // b:{properties:{c:{type:long}}}} gives a=text, a.raw=keyword and b.c=long.
            addFieldTypes(result, path + ".", field.get("fields"));
            addFieldTypes(result, path + ".", field.get("properties"));
        }
    }

    @Override
    public Set<String> getFieldNamesOfType(String indexName, String fieldType) {
        // Exact type match on the flattened map; the result is sorted by field path.
        return getFieldsTypeMapping(indexName).entrySet().stream()
                .filter(entry -> entry.getValue().equals(fieldType))
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public boolean copyIndexMapping(String originalIndexName, String newIndexWithNewMappingSuffix) throws OpenSearchRelatedException {
        Map<String, Object> mapping = getMapping(originalIndexName);
        // False when the original has no mapping or it cannot be read. Otherwise the whole
        // mapping, including its _meta, is put on the target.
        if (mapping == null) {
            return false;
        }
        return updateIndexMapping(newIndexWithNewMappingSuffix, mapping);
    }

    @Override
    public boolean hasDynamicTemplatesMapping(String indexName) {
        return hasDynamicTemplatesMapping(getMapping(indexName));
    }

    @Override
    public boolean hasDynamicTemplatesMapping(Map<String, Object> mapping) {
        // True only for a non-empty list under dynamic_templates; a null mapping gives false.
        return mapping != null && mapping.get("dynamic_templates") instanceof List && !((List<?>) mapping.get("dynamic_templates")).isEmpty();
    }

    @Override
    public boolean deleteIndex(String indexName) throws OpenSearchRelatedException {
        // Only a missing index gives false; other errors are thrown.
        try {
            deleteIndexWithException(indexName);
            return true;
        } catch (OpenSearchIndexNotFoundException ex) {
            return false;
        }
    }

    @Override
    public void deleteIndexWithException(String indexName) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        LOGGER.info("deleteIndex indexName={}", indexName);
        // callIndex turns an unknown name into OpenSearchIndexNotFoundException, which deleteIndex
        // converts to false.
        callIndex(c -> c.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT), indexName);
        // A deleted index must be prepared again before it is used.
        resetIndexState(indexName);
        // The alias is derived from the name only for BPC index names. For other names it is null,
        // and resetIndexState ignores it.
        resetIndexState(aliasFromBpcIndexName(indexName));
    }

    private void resetIndexState(String name) {
        // Only states that already exist are reset; none is created for a name that was never
        // requested.
        BpcIndexState state = name == null ? null : this.indexStates.get(name);
        if (state != null) {
            state.reset();
        }
    }

    @Override
    public boolean closeIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("closeIndex indexName={}", indexName);
        // A closed index keeps its data but rejects reads and writes until it is opened again.
        return call(c -> c.indices().close(new CloseIndexRequest(indexName), RequestOptions.DEFAULT).isAcknowledged());
    }

    @Override
    public boolean openIndex(String indexName) throws OpenSearchRelatedException {
        LOGGER.info("openIndex indexName={}", indexName);
        return call(c -> c.indices().open(new OpenIndexRequest(indexName), RequestOptions.DEFAULT).isAcknowledged());
    }

    @Override
    public boolean isOpen(String indexName) throws OpenSearchRelatedException {
        // isOpen and isClosed are both false for a missing index, so !isOpen does not mean closed.
        return "open".equals(getIndexStatus(indexName));
    }

    @Override
    public boolean isClosed(String indexName) throws OpenSearchRelatedException {
        // close is how _cat/indices spells the status of a closed index.
        return "close".equals(getIndexStatus(indexName));
    }

    /**
     * @return "open", "close" or null if the index does not exist
     */
    private String getIndexStatus(String indexName) throws OpenSearchRelatedException {
        List<Map<String, Object>> rows = catIndices(indexName, "index,status");
        // Exactly one row is required. A name that resolves to several indices, e.g. an alias over
        // two generations, also gives null.
        return rows.size() == 1 ? (String) rows.get(0).get("status") : null;
    }

    // ---------------------------------------------------------------- BPC index names

    @Override
    public String newIndexNameForAlias(String aliasName) {
        // Example: alias orders with release 1.2.3 gives orders-1.2.3- followed by the current UTC
        // time as 8 digits, a hyphen and 9 digits. Two calls within the same millisecond give the
        // same name.
        return aliasName + "-" + getReleaseVersion() + "-" + INDEX_NAME_TIMESTAMP.format(Instant.now());
    }

    @Override
    public String aliasFromBpcIndexName(String indexName) {
        Matcher matcher = indexName == null ? null : BPC_INDEX_NAME.matcher(indexName);
        // The alias group is greedy, so everything before the last version-date-time suffix is the
        // alias: a-b-1.2.3-<8 digits>-<9 digits> gives a-b. A name without that suffix gives null.
        return matcher != null && matcher.matches() ? matcher.group(1) : null;
    }

    @Override
    public long getCreationTimestampOfIndexName(String indexName, String coreCharacters) {
        if (indexName == null) {
            return -1;
        }
        // The core characters are quoted, so regex symbols in them match literally. Null means no
        // core, and any -x.y.z-date-time part is found.
        String core = coreCharacters == null ? "" : Pattern.quote(coreCharacters);
        // Uses find, not matches, so other text may come before the core and anything after the
        // digits. Example: core orders in orders-1.2.3-<8 digits>-<9 digits> matches, and the 8+9
        // digits are parsed back with INDEX_NAME_TIMESTAMP.
        Matcher matcher = Pattern.compile(core + "-[0-9]+\\.[0-9]+\\.[0-9]+-([0-9]{8}-[0-9]{9})").matcher(indexName);
        if (!matcher.find()) {
            return -1;
        }
        try {
            // Read as UTC, the zone newIndexNameForAlias writes it in. Digits that form no valid
            // date or time, e.g. month 13, fall into the catch and give -1.
            return LocalDateTime.parse(matcher.group(1), INDEX_NAME_TIMESTAMP).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException ex) {
            return -1;
        }
    }

    /**
     * major.minor.bugfix of the core version, or of the bundle version if the core version is unknown.
     */
    private String getReleaseVersion() {
        // Computed once. Concurrent first calls may each compute it, but they store the same
        // value.
        if (this.releaseVersion == null) {
            String coreVersion = null;
            try {
                coreVersion = this.coreBundleConfigurationTracker.getService().getCoreVersion();
            } catch (ServiceNotFoundException ex) {
                LOGGER.warn("The core configuration is not available.");
            }
            Matcher matcher = coreVersion == null ? null : RELEASE_VERSION.matcher(coreVersion);
            if (matcher != null && matcher.find()) {
                this.releaseVersion = matcher.group(1);
            } else {
                // Used when the core configuration is unavailable, has no version, or has one
                // without three leading numbers. The qualifier of the bundle version is left out,
                // e.g. 1.2.3.qualifier gives 1.2.3.
                Version version = this.bundleContext.getBundle().getVersion();
                this.releaseVersion = version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
            }
        }
        return this.releaseVersion;
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException {
        String alias = aliasFromBpcIndexName(indexName);
        if (alias == null) {
            // Not a BPC index name: the alias is taken from the index's own aliases instead, the
            // alphabetically first if there are several, or null if there are none.
            Set<String> aliases = getAliasesForIndexName(indexName);
            alias = aliases.isEmpty() ? null : aliases.iterator().next();
        }
        return createBpcIndexInfo(indexName, alias);
    }

    @Override
    public BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws OpenSearchRelatedException {
        String indexName = getBpcIndexNameForAlias(indexAlias);
        // getBpcIndexNameForAlias gives an empty string when nothing matches, which becomes null
        // here.
        return indexName.isEmpty() ? null : createBpcIndexInfo(indexName, indexAlias);
    }

    private BpcIndexInfo createBpcIndexInfo(String indexName, String alias) {
        Matcher matcher = BPC_INDEX_NAME.matcher(indexName);
        // version is null for names that are not BPC index names. The timestamp is then -1 unless
        // a version-date-time part appears elsewhere in the name.
        String version = matcher.matches() ? matcher.group(2) : null;
        return new BpcIndexInfo(indexName, alias, version, getCreationTimestampOfIndexName(indexName, alias));
    }

    // ---------------------------------------------------------------- aliases

    @Override
    public boolean addAliasToIndex(String alias, String indexName) throws OpenSearchRelatedException {
        LOGGER.info("addAliasToIndex alias={}, indexName={}", alias, indexName);
        // Adds the alias without removing it elsewhere, so afterwards the alias may point at
        // several indices.
        return updateAliases(new IndicesAliasesRequest().addAliasAction(AliasActions.add().index(indexName).alias(alias)));
    }

    /**
     * If the first argument names an index rather than an alias, all aliases of that index move
     * to the other index (used when an index is replaced by a new one).
     */
    @Override
    public boolean moveAlias(String alias, String indexName) throws OpenSearchRelatedException {
        LOGGER.info("moveAlias alias={}, indexName={}", alias, indexName);
        // The name is no alias but an existing index, so each of its aliases is moved to the
        // target. An index without aliases returns true without any request.
        if (getIndexNamesWithAlias(alias).isEmpty() && existsIndex(alias)) {
            boolean result = true;
            for (String aliasOfIndex : getAliasesForIndexName(alias)) {
                // &= does not short-circuit, so every alias is tried even after one move fails;
                // the result is false if any move failed.
                result &= moveAliasName(aliasOfIndex, indexName);
            }
            return result;
        }
        return moveAliasName(alias, indexName);
    }

    /**
     * Removes the alias from all other indices and adds it to the index, in one request.
     */
    private boolean moveAliasName(String alias, String indexName) throws OpenSearchRelatedException {
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        for (String index : getIndexNamesWithAlias(alias)) {
            // The target is left out of the remove list. An alias it already has is added again,
            // which leaves it unchanged.
            if (!index.equals(indexName)) {
                request.addAliasAction(AliasActions.remove().index(index).alias(alias));
            }
        }
        // All removes and the add go in one alias request, so the alias never points at no index
        // or at both indices in between.
        request.addAliasAction(AliasActions.add().index(indexName).alias(alias));
        return updateAliases(request);
    }

    @Override
    public boolean removeAlias(String alias, String indexName) throws OpenSearchRelatedException {
        LOGGER.info("removeAlias alias={}, indexName={}", alias, indexName);
        return updateAliases(new IndicesAliasesRequest().addAliasAction(AliasActions.remove().index(indexName).alias(alias)));
    }

    private boolean updateAliases(IndicesAliasesRequest request) throws OpenSearchRelatedException {
        return call(c -> c.indices().updateAliases(request, RequestOptions.DEFAULT).isAcknowledged());
    }

    @Override
    public Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException {
        // Indices without aliases contribute empty sets. Each alias appears once in the result,
        // sorted.
        return getAliases(new GetAliasesRequest()).values().stream()
                .flatMap(Set::stream)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException {
        return getAliases(new GetAliasesRequest().indices(indexName)).values().stream()
                .flatMap(Set::stream)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Set<String> getIndexNamesWithAlias(String indexName) throws OpenSearchRelatedException {
        // The argument is passed to the request as an alias name. Indices with an empty alias set
        // are dropped, leaving the sorted names of the indices that carry that alias.
        return getAliases(new GetAliasesRequest(indexName)).entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * @return index name to alias names; empty if nothing matches
     */
    private Map<String, Set<String>> getAliases(GetAliasesRequest request) throws OpenSearchRelatedException {
        // Aliases of closed and hidden indices are found as well.
        request.indicesOptions(ALL_INDICES);
        Map<String, Set<AliasMetadata>> aliases = call(c -> {
            org.opensearch.client.GetAliasesResponse response = c.indices().getAlias(request, RequestOptions.DEFAULT);
            // The alias API answers an unknown alias with status 404 in the response instead of an
            // exception; that answer becomes an empty result.
            return response.status() == RestStatus.NOT_FOUND ? Collections.<String, Set<AliasMetadata>>emptyMap() : response.getAliases();
        });
        Map<String, Set<String>> result = new TreeMap<>();
        // AliasMetadata is reduced to alias names, and both index and alias names are sorted.
        aliases.forEach((index, aliasMetadata) -> result.put(index, aliasMetadata.stream().map(AliasMetadata::alias).collect(Collectors.toCollection(TreeSet::new))));
        return result;
    }

    @Override
    public String getBpcIndexNameForAlias(String baseName) throws OpenSearchRelatedException {
        // Resolution order: the BPC-named index with the latest name timestamp, then the
        // alphabetically first other index with the alias, then the name itself if it is an index,
        // else an empty string. Example: alias x on x-1.0.0-<t1> and x-1.1.0-<t2>, with t2 later,
        // gives the second one whatever the versions.
        Set<String> indexNames = getIndexNamesWithAlias(baseName);
        // BPC named indices first, the newest of them first.
        Optional<String> bpcIndexName = indexNames.stream()
                .filter(name -> aliasFromBpcIndexName(name) != null)
                .max(Comparator.comparingLong(name -> getCreationTimestampOfIndexName(name, aliasFromBpcIndexName(name))));
        if (bpcIndexName.isPresent()) {
            return bpcIndexName.get();
        }
        if (!indexNames.isEmpty()) {
            return indexNames.iterator().next();
        }
        return existsIndex(baseName) ? baseName : "";
    }

    @Override
    public List<String> getAllIndexNamesWithPrefix(String prefix) throws OpenSearchRelatedException {
        // A wildcard on the prefix, over open, closed and hidden indices. If nothing matches, the
        // response holds no indices.
        GetIndexResponse response = call(c -> c.indices().get(new GetIndexRequest(prefix + "*").indicesOptions(ALL_INDICES), RequestOptions.DEFAULT));
        List<String> result = new ArrayList<>(List.of(response.getIndices()));
        Collections.sort(result);
        return result;
    }

    @Override
    public List<String> getAllBpcIndexNamesWithAlias(String indexName) throws OpenSearchRelatedException {
        // The prefix search also finds longer aliases, so the derived alias must equal the
        // argument. For orders, orders-archive-1.2.3-<8 digits>-<9 digits> is dropped because its
        // alias is orders-archive. The rest is sorted oldest first by name timestamp.
        return getAllIndexNamesWithPrefix(indexName + "-").stream()
                .filter(name -> indexName.equals(aliasFromBpcIndexName(name)))
                .sorted(Comparator.comparingLong(name -> getCreationTimestampOfIndexName(name, indexName)))
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- maintenance

    @Override
    public void refreshIndices(String... indexNames) throws OpenSearchRelatedException {
        // No names means all indices, as in the refresh API.
        call(c -> c.indices().refresh(new RefreshRequest(indexNames), RequestOptions.DEFAULT));
    }

    @Override
    public void flushIndices(String... indices) throws OpenSearchRelatedException {
        call(c -> c.indices().flush(new FlushRequest(indices), RequestOptions.DEFAULT));
    }

    @Override
    public void reindex(String sourceIndex, String destIndex, QueryBuilder query) throws OpenSearchRelatedException {
        LOGGER.info("reindex sourceIndex={}, destIndex={}", sourceIndex, destIndex);
        // setRefresh makes the copied documents searchable in the destination once the task ends.
        ReindexRequest request = new ReindexRequest()
                .setSourceIndices(sourceIndex)
                .setDestIndex(destIndex)
                .setRefresh(true);
        if (query != null) {
            request.setSourceQuery(query);
        }
        // Submitted as a task, so the client request returns at once with the task id; completion
        // is then polled for at most REINDEX_TIMEOUT_IN_SECONDS.
        String task = call(c -> c.submitReindexTask(request, RequestOptions.DEFAULT).getTask());
        waitForTaskCompletionByPollingStatus(new TaskId(task), REINDEX_TIMEOUT_IN_SECONDS);
    }

    /**
     * A task that ended with an error or with failures counts as failed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void waitForTaskCompletionByPollingStatus(TaskId taskId, long timeoutSeconds) throws OpenSearchRelatedException {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            // Each round reads GET /_tasks/<id> through the low-level client as a plain map.
            Map<String, Object> task = (Map<String, Object>) getJson("/_tasks/" + taskId);
            if (Boolean.TRUE.equals(task.get("completed"))) {
                Object error = task.get("error");
                Object response = task.get("response");
                Object failures = response instanceof Map ? ((Map<String, Object>) response).get("failures") : null;
                // A task error, or a non-empty failures list in the response, fails the wait even
                // though the task has completed.
                if (error != null || failures instanceof List && !((List<?>) failures).isEmpty()) {
                    throw new OpenSearchRelatedException(new IllegalStateException("Task " + taskId + " failed: " + (error != null ? error : failures)));
                }
                return;
            }
            // Checked after the completion check, so a task found completed at or past the
            // deadline still counts as done. Polling happens once per second.
            if (System.currentTimeMillis() > deadline) {
                throw new OpenSearchRelatedException(new TimeoutException("Task " + taskId + " did not complete within " + timeoutSeconds + " seconds."));
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // Interrupting the waiting thread ends the wait: the flag is restored and the
                // interruption is thrown wrapped.
                Thread.currentThread().interrupt();
                throw new OpenSearchRelatedException(ex);
            }
        }
    }

    @Override
    public boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException {
        LOGGER.info("removeAllReadOnlyFlags");
        // The request names no indices, so the update applies to all of them. putNull resets both
        // block settings to their defaults, which lifts read-only blocks such as the one
        // OpenSearch sets when a disk fills up.
        UpdateSettingsRequest request = new UpdateSettingsRequest()
                .settings(Settings.builder().putNull("index.blocks.read_only_allow_delete").putNull("index.blocks.read_only"));
        return call(c -> c.indices().putSettings(request, RequestOptions.DEFAULT).isAcknowledged());
    }

    // ---------------------------------------------------------------- meta data

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMetaDataValues(String indexName) {
        Map<String, Object> mapping = getMapping(indexName);
        Object meta = mapping == null ? null : mapping.get("_meta");
        // A copy, so changes to it have no effect until it is passed to setMetaDataValues. It is
        // empty when the index has no mapping or no _meta.
        return meta instanceof Map ? new HashMap<>((Map<String, Object>) meta) : new HashMap<>();
    }

    /**
     * Replaces the whole _meta object of the mapping.
     */
    @Override
    public boolean setMetaDataValues(String indexName, Map<String, Object> metaData) throws OpenSearchRelatedException {
        // The put-mapping request carries only _meta, so the other parts of the mapping stay as
        // they are.
        return updateIndexMapping(indexName, Map.of("_meta", metaData));
    }

    @Override
    public Object getMetaDataValue(String indexName, String key) {
        return getMetaDataValues(indexName).get(key);
    }

    @Override
    public boolean setMetaDataValue(String indexName, String key, Object value) throws OpenSearchRelatedException {
        // Reads _meta, changes one key and writes the whole object back, because setMetaDataValues
        // replaces _meta as a whole and a lone key would drop the others.
        Map<String, Object> metaData = getMetaDataValues(indexName);
        metaData.put(key, value);
        return setMetaDataValues(indexName, metaData);
    }

    @Override
    public boolean removeMetaDataValue(String indexName, String key) throws OpenSearchRelatedException {
        Map<String, Object> metaData = getMetaDataValues(indexName);
        // An absent key gives false without any request.
        if (!metaData.containsKey(key)) {
            return false;
        }
        metaData.remove(key);
        return setMetaDataValues(indexName, metaData);
    }

    @Override
    public int getModelVersion(String indexName) {
        Object modelVersion = getMetaDataValue(indexName, META_DATA_KEY_MODEL_VERSION);
        // Stored numbers come back from JSON as Integer or Long. A string such as "3" is parsed. A
        // missing index, a missing key or a non-numeric value gives -1.
        if (modelVersion instanceof Number) {
            return ((Number) modelVersion).intValue();
        }
        try {
            return modelVersion == null ? -1 : Integer.parseInt(modelVersion.toString());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    public boolean setModelVersion(String indexName, int modelVersion) throws OpenSearchRelatedException {
        LOGGER.info("setModelVersion indexName={}, modelVersion={}", indexName, modelVersion);
        return setMetaDataValue(indexName, META_DATA_KEY_MODEL_VERSION, modelVersion);
    }

    @Override
    public boolean updateIndexSettings(String indexName, Settings.Builder updatedSettings) throws OpenSearchRelatedException {
        return call(c -> c.indices().putSettings(new UpdateSettingsRequest(indexName).settings(updatedSettings), RequestOptions.DEFAULT).isAcknowledged());
    }

    @Override
    public boolean updateIndexMapping(String indexName, Map<String, Object> updatedMapping) throws OpenSearchRelatedException {
        // Put-mapping adds new fields and allowed changes. OpenSearch rejects conflicting changes
        // to existing fields, which then comes out as OpenSearchRelatedException.
        return call(c -> c.indices().putMapping(new PutMappingRequest(indexName).source(updatedMapping), RequestOptions.DEFAULT).isAcknowledged());
    }

    // ---------------------------------------------------------------- templates

    @Override
    public Set<String> getTemplateNames() throws OpenSearchRelatedException {
        // Reads legacy index templates, the same kind that createTemplate and deleteTemplate
        // handle.
        List<IndexTemplateMetadata> templates = call(c -> c.indices().getIndexTemplate(new GetIndexTemplatesRequest(), RequestOptions.DEFAULT).getIndexTemplates());
        return templates.stream().map(IndexTemplateMetadata::name).collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Set<String> getTemplateNamesWithPrefix(String prefix) throws OpenSearchRelatedException {
        // A plain string prefix, not a pattern; the result is sorted.
        return getTemplateNames().stream().filter(name -> name.startsWith(prefix)).collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public boolean deleteTemplate(String templateName) throws OpenSearchRelatedException {
        LOGGER.info("deleteTemplate templateName={}", templateName);
        return call(c -> c.indices().deleteTemplate(new DeleteIndexTemplateRequest(templateName), RequestOptions.DEFAULT).isAcknowledged());
    }

    @Override
    public boolean createTemplate(String templateName, Map<String, Object> template) throws OpenSearchRelatedException {
        LOGGER.info("createTemplate templateName={}", templateName);
        // A put replaces a template of the same name.
        return call(c -> c.indices().putTemplate(new PutIndexTemplateRequest(templateName).source(template), RequestOptions.DEFAULT).isAcknowledged());
    }

    /**
     * The value of the setting maps template names to template sources.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void refreshOpenSearchIndexTemplates(Setting setting) throws OpenSearchRelatedException {
        // A null setting, or a value that is not a map, does nothing.
        Object value = setting == null ? null : setting.getValue();
        if (value instanceof Map) {
            refreshOpenSearchIndexTemplates((Map<String, Object>) value);
        }
    }

    /**
     * Creates or updates every template of the map (template name to template source).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void refreshOpenSearchIndexTemplates(Map<String, Object> settings) throws OpenSearchRelatedException {
        if (settings == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            // Entries whose value is not a map are skipped. Each other entry is put as its own
            // template, so a failing one stops the entries after it.
            if (entry.getValue() instanceof Map) {
                createTemplate(entry.getKey(), (Map<String, Object>) entry.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- managed indices and locks

    @Override
    public void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException {
        this.managedIndicesHandler.prepareManagedIndices(bundle);
    }

    @Override
    public void prepareManagedIndices(Map<String, Object> configuration) throws OpenSearchRelatedException {
        this.managedIndicesHandler.prepareManagedIndices(configuration);
    }

    @Override
    public boolean acquireLock(String indexName) throws OpenSearchRelatedException {
        // The lock is an index because the cluster lets only one of several concurrent callers
        // create an index of a given name. It is hidden, single-shard and has no replicas, so it
        // stays small and out of default wildcard listings.
        CreateIndexRequest request = new CreateIndexRequest(indexName + LOCK_INDEX_SUFFIX)
                .settings(Settings.builder().put("index.number_of_shards", 1).put("index.number_of_replicas", 0).put("index.hidden", true));
        try {
            // True when this caller created the lock index; an unacknowledged creation gives
            // false.
            return create(request);
        } catch (ResourceAlreadyExistsException ex) {
            // The lock index already exists, so another holder has the lock.
            return false;
        }
    }

    @Override
    public void releaseLock(String indexName) throws OpenSearchRelatedException {
        // Releasing a lock that is not held is not an error: deleteIndex returns false, and the
        // result is ignored.
        deleteIndex(indexName + LOCK_INDEX_SUFFIX);
    }

    // ---------------------------------------------------------------- scroll

    @Override
    public boolean releaseScrollId(SearchResponse searchResponse) {
        // A null response, or one without a scroll id, gives false.
        return searchResponse != null && releaseScrollId(searchResponse.getScrollId());
    }

    @Override
    public boolean releaseScrollId(String scrollId) {
        if (scrollId == null) {
            return false;
        }
        try {
            ClearScrollRequest request = new ClearScrollRequest();
            request.addScrollId(scrollId);
            // Request failures are logged and reported as false.
            return this.client.clearScroll(request, RequestOptions.DEFAULT).isSucceeded();
        } catch (IOException | OpenSearchException ex) {
            LOGGER.warn("Failed to release the scroll id: {}", ex.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- overviews

    @Override
    public Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException {
        // Settings and aliases of all indices come from one get-index call; the names and their
        // status come from _cat/indices.
        GetIndexResponse response = call(c -> c.indices().get(new GetIndexRequest("*").indicesOptions(ALL_INDICES), RequestOptions.DEFAULT));
        Map<String, IndexInfo> result = new TreeMap<>();
        for (Map<String, Object> row : catIndices("", "index,status")) {
            String name = (String) row.get("index");
            Settings settings = response.getSettings().get(name);
            // Hidden only when index.hidden is true in the index settings; an index without
            // settings in the response counts as not hidden.
            boolean hidden = settings != null && settings.getAsBoolean("index.hidden", false);
            Set<String> aliases = response.getAliases().getOrDefault(name, List.of()).stream()
                    .map(AliasMetadata::alias)
                    .collect(Collectors.toCollection(TreeSet::new));
            result.put(name, new IndexInfo(name, (String) row.get("status"), hidden, aliases));
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException {
        // Alias counts come from one alias request over all indices.
        Map<String, Set<String>> aliases = getAliases(new GetAliasesRequest());
        List<Map<String, Object>> result = new ArrayList<>();
        // bytes=b in catIndices makes the size columns plain byte counts that toLong can parse.
        // creation.date is in epoch milliseconds.
        for (Map<String, Object> row : catIndices("", "health,status,index,uuid,pri,rep,docs.count,store.size,pri.store.size,creation.date,creation.date.string")) {
            String name = (String) row.get("index");
            Map<String, Object> entry = new HashMap<>();
            entry.put("name", name);
            entry.put("health", row.get("health"));
            entry.put("status", row.get("status"));
            entry.put("open", "open".equals(row.get("status")));
            entry.put("uuid", row.get("uuid"));
            entry.put("number_of_shards", toLong(row.get("pri")));
            entry.put("number_of_replicas", toLong(row.get("rep")));
            entry.put("index_total", toLong(row.get("docs.count")));
            entry.put("store_size", toLong(row.get("store.size")));
            entry.put("pri_store_size", toLong(row.get("pri.store.size")));
            entry.put("created_at", toLong(row.get("creation.date")));
            entry.put("creation_date_string", row.get("creation.date.string"));
            entry.put("number_of_aliases", aliases.getOrDefault(name, Set.of()).size());
            result.add(entry);
        }
        return result;
    }

    private static Long toLong(Object value) {
        try {
            // Missing or non-numeric cells become null instead of failing the whole catalog.
            return value == null ? null : Long.valueOf(value.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException {
        // Node file-system statistics: totals are summed over all nodes, and every data path is
        // listed.
        Map<String, Object> stats = (Map<String, Object>) getJson("/_nodes/stats/fs");
        List<String> paths = new ArrayList<>();
        long total = 0;
        long available = 0;
        for (Object node : ((Map<String, Object>) stats.get("nodes")).values()) {
            Map<String, Object> fs = (Map<String, Object>) ((Map<String, Object>) node).get("fs");
            Map<String, Object> fsTotal = (Map<String, Object>) fs.get("total");
            total += ((Number) fsTotal.get("total_in_bytes")).longValue();
            available += ((Number) fsTotal.get("available_in_bytes")).longValue();
            for (Object data : (List<Object>) fs.get("data")) {
                paths.add((String) ((Map<String, Object>) data).get("path"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("path_data", paths);
        result.put("avalilable_disk_space_in_bytes", available);
        result.put("total_disk_space_in_bytes", total);
        // Share of used space in percent. For example, total 200 and available 50 give (200 - 50)
        // * 100.0 / 200 = 75.0. A zero total gives 0.0 instead of dividing by zero.
        result.put("disk_space_consumed_in_pct", total == 0 ? 0.0 : (total - available) * 100.0 / total);
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException {
        // The cat plugins API as a JSON list of rows, one per node and plugin.
        return (List<Map<String, Object>>) getJson("/_cat/plugins?format=json");
    }

    /**
     * Rows of _cat/indices for the index (or all indices if empty); no rows if it does not exist.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> catIndices(String index, String columns) throws OpenSearchRelatedException {
        try {
            // format=json gives rows as maps, bytes=b gives plain byte counts,
            // expand_wildcards=all includes closed and hidden indices, and h selects the columns.
            return (List<Map<String, Object>>) getJson("/_cat/indices" + (index.isEmpty() ? "" : "/" + index)
                    + "?format=json&bytes=b&expand_wildcards=all&h=" + columns);
        } catch (OpenSearchRelatedException ex) {
            // getJson wraps ResponseException, which the low-level client throws for error
            // statuses. Only a 404 for an unknown index becomes an empty list; other errors are
            // rethrown.
            if (ex.getCause() instanceof ResponseException
                    && ((ResponseException) ex.getCause()).getResponse().getStatusLine().getStatusCode() == 404) {
                return new ArrayList<>();
            }
            throw ex;
        }
    }

    private Object getJson(String endpoint) throws OpenSearchRelatedException {
        // Closing the stream releases the HTTP response. The JSON is parsed into maps, lists and
        // plain values.
        try (InputStream in = this.client.getLowLevelClient().performRequest(new Request("GET", endpoint)).getEntity().getContent()) {
            return MAPPER.readValue(in, Object.class);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    // ---------------------------------------------------------------- attachments pipeline

    @Override
    public String getAttachmentsPipelineName(String indexName) {
        String alias = aliasFromBpcIndexName(indexName);
        // Named after the alias, so all generations of one alias share one pipeline. Both
        // orders-1.2.3-<8 digits>-<9 digits> and orders give orders_attachments.
        return (alias == null ? indexName : alias) + ATTACHMENTS_PIPELINE_SUFFIX;
    }

    @Override
    public void prepareAttachmentsPipeline(String indexName) throws OpenSearchRelatedException {
        // An existing pipeline is kept as it is, not replaced.
        if (existsAttachmentsPipeline(indexName)) {
            return;
        }
        // The attachment processor reads the data field; ignore_missing lets documents without
        // that field pass unchanged.
        String source = "{\"description\":\"Extracts the attachments of " + indexName + "\","
                + "\"processors\":[{\"attachment\":{\"field\":\"" + ATTACHMENTS_FIELD + "\",\"ignore_missing\":true}}]}";
        PutPipelineRequest request = new PutPipelineRequest(getAttachmentsPipelineName(indexName),
                new BytesArray(source.getBytes(StandardCharsets.UTF_8)), XContentType.JSON);
        call(c -> c.ingest().putPipeline(request, RequestOptions.DEFAULT));
    }

    @Override
    public boolean existsAttachmentsPipeline(String indexName) throws OpenSearchRelatedException {
        return getAttachmentsPipeline(indexName).isFound();
    }

    @Override
    public boolean deleteAttachmentsPipeline(String indexName) throws OpenSearchRelatedException {
        // Deletes only when the lookup finds exactly one pipeline; otherwise it returns false
        // without a request.
        if (getAttachmentsPipeline(indexName).pipelines().size() != 1) {
            return false;
        }
        return call(c -> c.ingest().deletePipeline(new DeletePipelineRequest(getAttachmentsPipelineName(indexName)), RequestOptions.DEFAULT).isAcknowledged());
    }

    private GetPipelineResponse getAttachmentsPipeline(String indexName) throws OpenSearchRelatedException {
        return call(c -> c.ingest().getPipeline(new GetPipelineRequest(getAttachmentsPipelineName(indexName)), RequestOptions.DEFAULT));
    }

    // ---------------------------------------------------------------- dates

    @Override
    public String formatForOpenSearch(Date date) {
        // Converted to an Instant, so every date type shares the same UTC format; null stays null.
        return date == null ? null : formatForOpenSearch(Instant.ofEpochMilli(date.getTime()));
    }

    @Override
    public String formatForOpenSearch(java.sql.Date date) {
        return date == null ? null : formatForOpenSearch(Instant.ofEpochMilli(date.getTime()));
    }

    @Override
    public String formatForOpenSearch(Timestamp timestamp) {
        return timestamp == null ? null : formatForOpenSearch(timestamp.toInstant());
    }

    @Override
    public String formatForOpenSearch(Instant instant) {
        return instant == null ? null : OPENSEARCH_DATE.format(instant);
    }

    // ---------------------------------------------------------------- documents

    @Override
    public IndexResponse index(IndexRequest indexRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // A missing target index comes out as OpenSearchIndexNotFoundException naming the
        // request's indices.
        return callIndex(c -> c.index(indexRequest, requestOptions), indexRequest.indices());
    }

    @Override
    public BulkResponse bulk(BulkRequest bulkRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // That exception names all indices used by the bulk items.
        return callIndex(c -> c.bulk(bulkRequest, requestOptions), bulkRequest.getIndices().toArray(new String[0]));
    }

    @Override
    public DeleteResponse delete(DeleteRequest deleteRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return callIndex(c -> c.delete(deleteRequest, requestOptions), deleteRequest.indices());
    }

    @Override
    public BulkByScrollResponse deleteByQuery(DeleteByQueryRequest deleteByQueryRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return callIndex(c -> c.deleteByQuery(deleteByQueryRequest, requestOptions), deleteByQueryRequest.indices());
    }

    @Override
    public GetResponse get(GetRequest getRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return callIndex(c -> c.get(getRequest, requestOptions), getRequest.indices());
    }

    @Override
    public MultiGetResponse mget(MultiGetRequest multiGetRequest, RequestOptions requestOptions) throws OpenSearchRelatedException {
        // Uses call, not callIndex, because a missing index in one item shows up as a failed item
        // of the response rather than as an exception.
        return call(c -> c.mget(multiGetRequest, requestOptions));
    }

    @Override
    public SearchResponse search(SearchRequest searchRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        return callIndex(c -> c.search(searchRequest, requestOptions), searchRequest.indices());
    }

    @Override
    public void search(SearchRequest searchRequest, Consumer<SearchHit> hitConsumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        // SearchScrollIterator pages through all hits of the request. try-with-resources closes
        // it, also when the consumer throws.
        try (SearchScrollIterator iterator = new SearchScrollIterator(this, searchRequest)) {
            while (iterator.hasNext()) {
                SearchHits hits = iterator.next();
                for (SearchHit hit : hits) {
                    hitConsumer.accept(hit);
                }
            }
        } catch (OpenSearchException | java.io.UncheckedIOException ex) {
            // Server errors and UncheckedIOException raised while paging are wrapped as
            // OpenSearchRelatedException.
            throw new OpenSearchRelatedException(ex);
        }
    }

    // ---------------------------------------------------------------- calls

    private interface ClientCall<T> {
        /**
         * A client call that may throw IOException, so call and callIndex can take lambdas that
         * use the client directly.
         */
        T call(RestHighLevelClient client) throws IOException;
    }

    private <T> T call(ClientCall<T> clientCall) throws OpenSearchRelatedException {
        try {
            return clientCall.call(this.client);
        } catch (IOException | OpenSearchException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Like {@link #call(ClientCall)}, but a missing index comes out as OpenSearchIndexNotFoundException.
     */
    private <T> T callIndex(ClientCall<T> clientCall, String... indices) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        try {
            return clientCall.call(this.client);
        } catch (OpenSearchException ex) {
            // Only the index-not-found type is translated; every other server error is wrapped as
            // OpenSearchRelatedException.
            if (isOfType(ex, "index_not_found_exception")) {
                throw new OpenSearchIndexNotFoundException(indices);
            }
            throw new OpenSearchRelatedException(ex);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * The client reports server errors as OpenSearchStatusException whose message names the type.
     */
    private static boolean isOfType(OpenSearchException ex, String type) {
        // Matches either a real ResourceAlreadyExistsException when that type is asked for, or a
        // message containing type=..., e.g. OpenSearch exception [type=index_not_found_exception,
        // reason=...]. String.valueOf keeps a null message from causing a NullPointerException.
        return ex instanceof ResourceAlreadyExistsException && "resource_already_exists_exception".equals(type)
                || String.valueOf(ex.getMessage()).contains("type=" + type);
    }
}
