package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.OpenSearchIndexMappingNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.opensearch.BpcIndexState;
import de.solnotor.bpc.api.opensearch.IndexInfo;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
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
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.SearchHit;
import org.osgi.framework.Bundle;

/**
 * Service providing helper methods for OpenSearch.
 *
 */
public interface OpenSearchService extends BpcService {

	/**
	 * Returns the OpenSearch JAVA client.
	 * Only use this method if the other methods do not offer what you need.
	 * Methods from the client using the {@link org.opensearch.client.RestHighLevelClient} class could not be described in the Api Doc
	 * and will therefore not be approved, which can lead to problems in the BPc system.
	 *
	 * @return RestHighLevelClient
	 */
	RestHighLevelClient getClient();

	/**
	 * Get the OpenSearch host name (e.g. localhost).
	 *
	 * @return Host name
	 */
	@Deprecated(since = "4.1.8", forRemoval = true)
	String getHost();

	/**
	 * Get the OpenSearch port (e.g. 9200).
	 *
	 * @return Port
	 */
	@Deprecated(since = "4.1.8", forRemoval = true)
	int getPort();

	/**
	 * Get the OpenSearch scheme (e.g. http).
	 *
	 * @return Scheme
	 */
	@Deprecated(since = "4.1.8", forRemoval = true)
	String getScheme();

	/**
	 * Get the OpenSearch version. E.g. 2.11.1
	 *
	 * @return version string
	 */
	String getOpenSearchVersion();

	/**
	 * Creates the OpenSearch JAVA client.
	 *
	 * @param callback Callback to customize the client
	 * @return RestHighLevelClient
	 */
	RestHighLevelClient createClient(CreateClientCustomizerCallback callback);

	/**
	 * Callback handed the low-level RestClientBuilder before the client is built, so a caller can
	 * adjust connection settings such as hosts, timeouts or auth without this interface having to
	 * expose each option. Changes made here affect only the client returned by createClient, not
	 * the shared one from getClient.
	 */
	interface CreateClientCustomizerCallback {
		void customize(RestClientBuilder restClientBuilder);
	}

	/**
	 * Set default index creation settings. Use this settings when creating new indices.
	 *
	 * @param settings Default settings/mapping
	 */
	void setDefaultIndexCreationSettings(Map<String, Object> settings);

	/**
	 * Returns the default index creation settings/mapping.
	 *
	 * @return Null or settings/mapping
	 */
	Map<String, Object> getDefaultIndexCreationSettings();

	/**
	 * Raw List of dynamic templates used as the fallback when createIndex receives an empty
	 * dynamicTemplates map. Because the type is raw, nothing checks the element type; the elements
	 * must already have the shape OpenSearch expects under "dynamic_templates" in a mapping.
	 */
	void setDefaultDynamicTemplates(List templates);

	/**
	 * Returns the templates last set through setDefaultDynamicTemplates, which the versioned
	 * createIndex overloads fall back to when no templates are given.
	 */
	List getDefaultDynamicTemplates();

	/**
	 * Get the manage index handler.
	 *
	 * @return ManagedIndicesHandler
	 */
	ManagedIndicesHandler getManagedIndicesHandler();

	/**
	 * @param indexName Index name
	 * @return True if state exists
	 */
	boolean hasIndexState(String indexName);

	/**
	 * Get the state for an index.
	 *
	 * @param indexName Index name
	 * @return BpcIndexState
	 */
	BpcIndexState getIndexState(String indexName);

	/**
	 * Checks whether a index exists.
	 *
	 * @param indexName	Index name/
	 * @return true if index exists.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean existsIndex(String indexName) throws OpenSearchRelatedException;

	/**
	 * Creates a new index with automatic name including timestamp and release version of the bpc. The index gets the current write alias.
	 *
	 * @param baseName Use this as base for the index name.
	 * @return true if index created.
	 * @throws OpenSearchRelatedException Failed to access OpenSearch.
	 */
	boolean createIndex(String baseName) throws OpenSearchRelatedException;

	/**
	 * Creates a new index with the given settings/mapping. The index gets NO current write alias.
	 * The {@link OpenSearchService#getDefaultIndexCreationSettings()} are NOT added to the index settings in this method.
	 *
	 * @param indexName Index name
	 * @param settings  Index settings
	 * @return true if Index created.
	 * @throws OpenSearchRelatedException Failed to access OpenSearch.
	 */
	boolean createIndex(String indexName, Map<String, Object> settings) throws OpenSearchRelatedException;

	/**
	 * Creates a new versioned OpenSearch index including the release versions in the index name.
	 *   baseName-bpcmajor.bpcminor.bpcbugfix-timestamp-[uuid]
	 * The released version ensures that the migration script for the released version is always executed.
	 *
	 * @param baseName  Index base name
	 * @param settings  Index settings, if empty the {@link OpenSearchService#getDefaultIndexCreationSettings()} are used.
	 * @param dynamicTemplates Dynamic templates, if empty the {@link OpenSearchService#getDefaultDynamicTemplates()} are used.
	 * @return Created index name or empty if index creation fails.
	 */
	String createIndex(String baseName, Map<String, Object> settings, Map<String, Object> dynamicTemplates) throws OpenSearchRelatedException;

	/**
	 * Creates a new versioned OpenSearch index including the release versions in the index name.
	 *   baseName-bpcmajor.bpcminor.bpcbugfix-timestamp-[uuid]
	 * The released version ensures that the migration script for the released version is always executed.
	 *
	 * @param indexName  Index name
	 * @param aliasName  Alias name, If the alias exists in another index, it will be removed there. Alias can be null, then no alias is set.
	 * @param settings  Index settings, if empty the {@link OpenSearchService#getDefaultIndexCreationSettings()} are used.
	 * @param dynamicTemplates Dynamic templates, if empty the {@link OpenSearchService#getDefaultDynamicTemplates()} are used.
	 * @return Created index name or empty if index creation fails.
	 */
	String createIndex(String indexName, String aliasName, Map<String, Object> settings, Map<String, Object> dynamicTemplates)
			throws OpenSearchRelatedException;

	/**
	 * Get the mapping as map.
	 *
	 * @param indexName Index name
	 * @return Null if failed or the mapping as map.
	 */
	Map<String, Object> getMapping(String indexName);

	/**
	 * Get the mapping of an index.
	 *
	 * @param indexName Index name
	 * @return Mapping
	 * @throws OpenSearchIndexMappingNotFoundException Index has no mapping
	 * @throws OpenSearchIndexNotFoundException        Index not found
	 * @throws OpenSearchRelatedException              OpenSearch exception
	 */
	MappingMetadata getMappingMetaData(String indexName) throws OpenSearchIndexMappingNotFoundException, OpenSearchIndexNotFoundException, OpenSearchRelatedException;

	/**
	 * @param indexName Index name
	 * @return Return the settings of the index
	 */
	Map<String, Object> getSettings(String indexName);

	/**
	 * Returns all fields of the index with their type.
	 *
	 * @param indexName Name of the index
	 * @return Maps field paths to their types (e.g. string or tokenized_string)
	 */
	Map<String, String> getFieldsTypeMapping(String indexName);

	/**
	 * Get all field names of the index where the specified field type is found. The mapping of the index is searched.
	 *
	 * @param indexName Index name
	 * @param fieldType Field type.
	 * @return Set of field names, if no field found the set is empty.
	 */
	Set<String> getFieldNamesOfType(String indexName, String fieldType);

	/**
	 * Copy the mapping of an index and apply to a new index.
	 * This process is used to make changes to the mapping of an existing index.
	 * A new index with the old mapping and a new mapping is created. The documentation is copied from the original index to the target index.
	 *
	 * @param originalIndexName            Original index
	 * @param newIndexWithNewMappingSuffix New index for new mapping
	 * @return Success
	 * @throws OpenSearchRelatedException Error in OpenSearch
	 */
	boolean copyIndexMapping(String originalIndexName, String newIndexWithNewMappingSuffix) throws OpenSearchRelatedException;

	/**
	 * Check the mapping if it has at least on dynamic template.
	 *
	 * @param indexName Index name
	 * @return true if dynamic templates exists
	 */
	boolean hasDynamicTemplatesMapping(String indexName);

	/**
	 * Check the mapping result getMapping() if it has at least on dynamic template.
	 *
	 * @param mapping Mapping
	 * @return true if dynamic templates exists
	 */
	boolean hasDynamicTemplatesMapping(Map<String, Object> mapping);

	/**
	 * Deletes an exisiting index.
	 *
	 * @param indexName	Index name
	 * @return true if successfull.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean deleteIndex(String indexName) throws OpenSearchRelatedException;

	/**
	 * Same purpose as deleteIndex, but a missing index is reported by throwing
	 * OpenSearchIndexNotFoundException rather than by a false result, so callers can tell "not
	 * found" apart from other failures.
	 */
	void deleteIndexWithException(String indexName) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

	/**
	 * Close an index.
	 *
	 * @param indexName	Index name
	 * @return true if successfull.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean closeIndex(String indexName) throws OpenSearchRelatedException;

	/**
	 * Open an index.
	 *
	 * @param indexName Index name
	 * @return true if successful.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean openIndex(String indexName) throws OpenSearchRelatedException;

	/**
	 * Generate a new index name based on the index name and including the current timestamp.
	 *
	 * @param aliasName used for index management.
	 * @return Created unique index name without any alias.
	 */
	String newIndexNameForAlias(String aliasName);

	/**
	 * Generate a alias name by removing all housekeeping suffixes.
	 *
	 * @param indexName index name with housekeeping suffixes
	 * @return Alias name without any suffix
	 */
	String aliasFromBpcIndexName(String indexName);

	/**
	 * Get the creation of an index, extracted from the index name timestamp.
	 *
	 * @param indexName       Index name
	 * @param coreCharacters  Multiple OpenSearch indices can share the same alias.
	 *                        To be able to sort out these indices, the core character sequence of the alias is
	 *                        passed for which the timestamp should be searched.
	 * @return timestamp in milliseconds since January 1, 1970, 00:00:00 GMT. Or -1 if parsing fails.
	 */
	long getCreationTimestampOfIndexName(String indexName, String coreCharacters);

	/**
	 * @param alias	Alias name
	 * @param indexName	Index name.
	 * @return true if alias set.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean addAliasToIndex(String alias, String indexName) throws OpenSearchRelatedException;

	/**
	 * Set the alias to an new index. Also removes the alias from all other indices with this alias.
	 *
	 * @param alias Alias name
	 * @param indexName Index name
	 * @throws OpenSearchRelatedException OpenSearch error
	 */
	boolean moveAlias(String alias, String indexName) throws OpenSearchRelatedException;

	/**
	 * Removes the given alias for this specific index (indexName).
	 *
	 * @param alias		Alias name.
	 * @param indexName	Index name.
	 * @return true if alias removed successfully.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean removeAlias(String alias, String indexName) throws OpenSearchRelatedException;

	/**
	 * Get all aliases from all indices.
	 *
	 * @return Returns a set of all the aliases in the opensearch index.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	@NotNull
	Set<String> getAliasesOfAllIndices() throws OpenSearchRelatedException;

	/**
	 * Get all aliases for index name
	 *
	 * @param indexName Index name
	 * @return Returns all aliases for the given index.
	 * @throws OpenSearchRelatedException Failed to access OpenSearch.
	 */
	@NotNull
	Set<String> getAliasesForIndexName(String indexName) throws OpenSearchRelatedException;

	/**
	 * Returns all names of indices which are assigned to this alias/ have this name as alias.
	 *
	 * @param indexName			Alias name (note: an alias could be pointing to one or more indices).
	 * @return List of index names, please also check {@link OpenSearchService#getBpcIndexNameForAlias(String)}.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	@NotNull
	Set<String> getIndexNamesWithAlias(String indexName) throws OpenSearchRelatedException;

	/**
	 * Returns all names of indices which are assigned to this alias/ have this name as alias.
	 * Important: This method is intended to be used if an index alias/ base-name is needed.
	 * This method search for indices that have this alias and additionally have a bpc index name that fits the format -[a-zA-Z0-9-]+-[0-9.]+-[0-9]{8}-[0-9]*
	 * If an Index without another valid aliases but the given exist this method returns this base-name.
	 *
	 * @param baseName The OpenSearch base name e.g. 'chats'
	 * @return alias, bpc index name or empty string
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	@NotNull
	String getBpcIndexNameForAlias(String baseName) throws OpenSearchRelatedException;

	/**
	 * Index names that start with the given prefix. The result is annotated NotNull, so when
	 * nothing matches the caller gets an empty list and can iterate without a null check.
	 */
	@NotNull
	List<String> getAllIndexNamesWithPrefix(String prefix) throws OpenSearchRelatedException;

	/**
	 * @param indexName Index name
	 * @return List of all Bpc index names (incl, versions)
	 */
	@NotNull
	List<String> getAllBpcIndexNamesWithAlias(String indexName) throws OpenSearchRelatedException;

	/**
	 * Perform an refresh on all indices.
	 *
	 * @param indexNames Index names
	 * @throws OpenSearchRelatedException Failed to access OpenSearch.
	 */
	void refreshIndices(String... indexNames) throws OpenSearchRelatedException;

	/**
	 * Perform an flush operation on all indices.
	 *
	 * @param indices Index names
	 * @throws OpenSearchRelatedException Failed to access OpenSearch.
	 */
	void flushIndices(String... indices) throws OpenSearchRelatedException;

	/**
	 * Copies the index based on a query to a new index. The index documents are used as input.
	 *
	 * @param sourceIndex Source index name
	 * @param destIndex Destination index name
	 * @param query All documents that match the query will be copied
	 * @throws OpenSearchRelatedException OpenSearch exception is thrown.
	 */
	void reindex(String sourceIndex, String destIndex, QueryBuilder query) throws OpenSearchRelatedException;

	/**
	 * Method to poll OpenSearch for the current status of the task
	 *
	 * @param taskId TaskId
	 * @param timeoutSeconds Seconds to check for task completion
	 * @throws OpenSearchRelatedException exception if timeout reached or error while retrieving task status
	 */
	void waitForTaskCompletionByPollingStatus(TaskId taskId, long timeoutSeconds) throws OpenSearchRelatedException;

	/**
	 * @param indexName Index name
	 * @return Meta data of an index as map.
	 */
	Map<String, Object> getMetaDataValues(String indexName);

	/**
	 * Sets the metadata of an existing index.
	 *
	 * @param indexName Index name
	 * @param metaData 	Meta data map
	 * @return true if meta data added/updated, returns false if metadata could not be added/updated.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean setMetaDataValues(String indexName, Map<String, Object> metaData) throws OpenSearchRelatedException;

	/**
	 * @param indexName Index name
	 * @param key	Key name
	 * @return Meta data value if set, else null.
	 */
	Object getMetaDataValue(String indexName, String key);

	/**
	 * @param indexName	Index name/
	 * @param key		Key name
	 * @param value		Value
	 * @return true if meta data added/updated, returns false if metadata could not be added/updated.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean setMetaDataValue(String indexName, String key, Object value) throws OpenSearchRelatedException;

	/**
	 * @param indexName	Index name
	 * @param key	Key name
	 * @return true if meta data key removed, returns false if metadata could not be removed.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean removeMetaDataValue(String indexName, String key) throws OpenSearchRelatedException;

	/**
	 * @param indexName Index name
	 * @return Get the model version stored in the index, or -1 of value is not set
	 */
	int getModelVersion(String indexName);

	/**
	 * Updates the model version value for the index.
	 * e.g Do migration, then update the model to the latest version.
	 *
	 * @param indexName Index name
	 * @param modelVersion	Model version if no model version is known the value should be -1.
	 * @return true if model version updated.
	 * @throws OpenSearchRelatedException	Failed to access OpenSearch.
	 */
	boolean setModelVersion(String indexName, int modelVersion) throws OpenSearchRelatedException;

	/**
	 * Updates the settings of an existing index.
	 * The document and search should not be executed on this index during of the mapping update. If the index is already in use, it is better to create a new index.
	 *
	 * @param indexName Index name
	 * @param updatedSettings Updated settings for the mapping.
	 * @return true if update successfully.
	 * @throws OpenSearchRelatedException Failed to access OpenSearch.
	 */
	boolean updateIndexSettings(String indexName, Settings.Builder updatedSettings) throws OpenSearchRelatedException;

	/**
	 * Updates the mapping of an existing index.
	 *
	 * @param indexName Index name
	 * @param updatedMapping Mapping data for the mapping.
	 * @return true if update successfully.
	 * @throws OpenSearchRelatedException Failed to access OpenSearch.
	 */
	boolean updateIndexMapping(String indexName, Map<String, Object> updatedMapping) throws OpenSearchRelatedException;


	/**
	 * Return all templates.
	 *
	 * @return Templates names
	 * @throws OpenSearchRelatedException OpenSearch access problem
	 */
	@NotNull
	Set<String> getTemplateNames() throws OpenSearchRelatedException;

	/**
	 * Template names that start with the given prefix, as a subset of getTemplateNames. When
	 * nothing matches the result is an empty set, never null.
	 */
	@NotNull
	Set<String> getTemplateNamesWithPrefix(String prefix) throws OpenSearchRelatedException;

	/**
	 * Deletes an template.
	 *
	 * @param templateName Template name.
	 * @return Success
	 * @throws OpenSearchRelatedException	Error in OpenSearch
	 */
	boolean deleteTemplate(String templateName) throws OpenSearchRelatedException;

	/**
	 * Creates a new template or updates an existing template.
	 *
	 * @param templateName Template name.
	 * @param template Template source as map.
	 * @return Success
	 * @throws OpenSearchRelatedException	Error in OpenSearch
	 */
	boolean createTemplate(String templateName, Map<String, Object> template) throws OpenSearchRelatedException;


	/**
	 * Prepare all indices which are managed from the bundle.
	 * Method will create required indices, aliases, apply mapping updates.
	 *
	 * @param bundle Module bundle
	 * @throws OpenSearchRelatedException Opensearch related issues.
	 */
	void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException;

	/**
	 * Prepare all indices which are managed from the services.
	 * Method will create required indices, aliases, apply mapping updates.
	 *
	 * @param configuration Model configuration
	 * @throws OpenSearchRelatedException Opensearch related issues.
	 * @deprecated Will be removed.
	 */
	@Deprecated(since="4.1.18", forRemoval = true)
	void prepareManagedIndices(Map<String, Object> configuration) throws OpenSearchRelatedException;

	/**
	 * Acquires an exclusive lock for the specified index (is also used to lock indexes from the sql).
	 *
	 * @param indexName	Index name.
	 * @return true, if the lock can be acquired, otherwise false.
	 */
	boolean acquireLock(String indexName) throws OpenSearchRelatedException;

	/**
	 * Removes an exclusive lock.
	 *
	 * @param indexName Index name
	 */
	void releaseLock(String indexName) throws OpenSearchRelatedException;

	/**
	 * Method uses response data to release the scroll id.
	 *
	 * @param searchResponse OpenSearch search response
	 * @return true if scroll id released successfully.
	 */
	boolean releaseScrollId(SearchResponse searchResponse);

	/**
	 * A scroll request releases all resources associated to a request after it has timed out or if it has completed.
	 *
	 * @param scrollId Scroll id.
	 * @return true if scroll id released successfully.
	 */
	boolean releaseScrollId(String scrollId);

	/**
	 * Returns index status details, such as whether this is open/closed, removed/created alias, various mappings, number of shards, etc.
	 *
	 * @return map of index status details
	 * @throws OpenSearchRelatedException exceptions from OpenSearch
	 */
	Map<String, IndexInfo> getIndexInfos() throws OpenSearchRelatedException;

	/**
	 * Asks OpenSearch whether the index is currently open. This is not guaranteed to be the
	 * inverse of isClosed: a missing index may be neither open nor closed, so check the one state
	 * you need directly.
	 */
	boolean isOpen(String indexName) throws OpenSearchRelatedException;

	/**
	 * Asks OpenSearch whether the index is currently closed. Callers that need an open index
	 * should use isOpen rather than negating this result, since a missing index may be neither.
	 */
	boolean isClosed(String indexName) throws OpenSearchRelatedException;

	/**
	 * Method tries to ping OpenSearch n times if not ready
	 *
	 * @param maxTimeinSeconds max number of seconds to try
	 * @param hosts OpenSearch hosts
	 * @return true if successfully pinged, false otherwise
	 */
	boolean waitForOpenSearch(int maxTimeinSeconds, String... hosts) throws InterruptedException;

	/**
	 * Returns an overview of all indexes.
	 *
	 * @return List of maps which contains: {open,health,uuid,index_total,store_size,xpack_installed,number_of_replicas,name,number_of_shards,pri_store_size,xpack.ml.enabled,created_at,creation_date_string,number_of_follower_shards,number_of_follower_indices,number_of_aliases,status}
	 * @throws OpenSearchRelatedException OpenSearch related exceptions
	 */
	List<Map<String, Object>> getIndexCatalog() throws OpenSearchRelatedException;

	/**
	 * Returns the filesystem stats of the OpenSearch node.
	 *
	 * @return Map with keys: path_data, avalilable_disk_space_in_bytes, total_disk_space_in_bytes, disk_space_consumed_in_pct
	 * @throws OpenSearchRelatedException OpenSearch error
	 */
	Map<String, Object> getFilesystemStats() throws OpenSearchRelatedException;

	/**
	 * Returns list of all installed plugins.
	 *
	 * @return List of map with plugin data.
	 * @throws OpenSearchRelatedException OpenSearch error
	 */
	List<Map<String, Object>> getInstalledPlugins() throws OpenSearchRelatedException;

	/**
	 * Get the name of the pipeline.
	 *
	 * @param indexName opensearch document index name
	 * @return name of the pipeline, derived by the index name
	 */
	String getAttachmentsPipelineName(String indexName);

	/**
	 * Checking for the pipeline and creating a new One if cannot find the pipeline based on the generated document name.
	 *
	 * @param indexName opensearch document index name
	 * @throws OpenSearchRelatedException in case of trouble with OpenSearch
	 */
	void prepareAttachmentsPipeline(String indexName) throws OpenSearchRelatedException;

	/**
	 * Check if an pipeline exists
	 *
	 * @param indexName OpenSearch document index name
	 * @return true if the pipeline exists, false if it doesn't exist
	 * @throws OpenSearchRelatedException in case of trouble with OpenSearch
	 */
	boolean existsAttachmentsPipeline(String indexName) throws OpenSearchRelatedException;

	/**
	 * Method validates and deletes the pipeline responsable for indexing the binary attachment
	 *
	 * @param indexName index name
	 * @return true - if document was found and deleted, false - if exists multiple pipelines for the passed index name
	 * @throws OpenSearchRelatedException in case of trouble with OpenSearch
	 */
	boolean deleteAttachmentsPipeline(String indexName) throws OpenSearchRelatedException;

	/**
	 * Formats a java.util.Date into a OpenSearch date format string.
	 *
	 * @param date Date value to format into a string.
	 * @return String formatted date/time
	 */
	String formatForOpenSearch(Date date);

	/**
	 * Formats a java.sql.Date into a OpenSearch date format string.
	 *
	 * @param date date value to format into a string.
	 * @return String formatted date/time
	 */
	String formatForOpenSearch(java.sql.Date date);

	/**
	 * Formats a java.sql.Timestamp into a OpenSearch date format string.
	 *
	 * @param timestamp timestamp value to format into a string.
	 * @return String formatted date/time
	 */
	String formatForOpenSearch(Timestamp timestamp);

	/**
	 * Formats a java.time.Instant into a OpenSearch date format string.
	 *
	 * @param instant instant value to format into a string.
	 * @return String formatted date/time
	 */
	String formatForOpenSearch(Instant instant);

	/**
	 * Remove all read only flags from all BPc indices
	 *
	 * @return True if all operations are successfully
	 * @throws OpenSearchRelatedException exception
	 */
	boolean removeAllReadOnlyFlags() throws OpenSearchRelatedException;

	/**
	 * Get the BpcIndexInfo for the OpenSearch index.
	 *
	 * @param indexName OpenSearch index name for which the object should be retrieved
	 * @return BpcIndexInfo for the index
	 * @throws OpenSearchRelatedException exception
	 */
	BpcIndexInfo getBpcIndexInfoUsingIndexName(String indexName) throws OpenSearchRelatedException;

	/**
	 * Get the BpcIndexInfo for the OpenSearch index.
	 *
	 * @param indexAlias OpenSearch index alias for which the object should be retrieved
	 * @return BpcIndexInfo for the index
	 * @throws OpenSearchRelatedException exception
	 */
	BpcIndexInfo getBpcIndexInfoUsingIndexAlias(String indexAlias) throws OpenSearchRelatedException;

	/**
	 * Refreshes the OpenSearch index templates
	 *
	 * @param setting Setting object
	 * @throws OpenSearchRelatedException Opensearch invocation exceptions
	 */
	void refreshOpenSearchIndexTemplates(Setting setting) throws OpenSearchRelatedException;

	/**
	 * Refreshes the OpenSearch index templates
	 *
	 * @param settings Setting object
	 * @throws OpenSearchRelatedException Opensearch invocation exceptions
	 */
	void refreshOpenSearchIndexTemplates(Map<String, Object> settings) throws OpenSearchRelatedException;

	/**
	 * Indexes a document with the given request.
	 *
	 * @param indexRequest IndexRequest object to be used for the index request.
	 * @param requestOptions RequestOptions object to be used for the index request.
	 * @throws OpenSearchRelatedException OpenSearch error
	 * @return IndexResponse object representing the response to the index request.
	 */
	IndexResponse index(IndexRequest indexRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

	/**
	 * Executes multiple index, update or delete requests in a single request. * Allows bulk operations to be performed on the index.
	 *
	 * @param bulkRequest BulkRequest object to be used for the bulk request.
	 * @param requestOptions RequestOptions object to be used for the bulk request.
	 * @throws OpenSearchRelatedException OpenSearch error
	 * @return BulkResponse object representing the response to the bulk request.
	 */
	BulkResponse bulk(BulkRequest bulkRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

	/**
	 * Delete method for the OpenSearchRestClient.
	 *
	 * @param deleteRequest DeleteRequest object containing the details for the delete request.
	 * @param requestOptions RequestOptions object containing the options for the delete request.
	 * @throws OpenSearchRelatedException OpenSearch error
	 * @return {@link DeleteResponse} object containing the details for the delete request, Null in case of an error.
	 */
	DeleteResponse delete(DeleteRequest deleteRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

	/**
	 * Deletes documents from the OpenSearch index based on the provided request.
	 *
	 * @param deleteByQueryRequest The request for deleting documents based on a query.
	 * @param requestOptions The request options to be used for this deletion by query operation.
	 * @throws OpenSearchRelatedException OpenSearch error
	 * @return The response for this deletion by query operation.
	 */
	BulkByScrollResponse deleteByQuery(DeleteByQueryRequest deleteByQueryRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

	/**
	 * Get method to retrieve information from OpenSearch.
	 *
	 * @param getRequest GetRequest object containing the GET request parameters
	 * @param requestOptions RequestOptions object containing the options for the GET request
	 * @throws OpenSearchRelatedException OpenSearch error
	 * @return The response of the GET request
	 */
	GetResponse get(GetRequest getRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

	/**
	 * Get multiple documents from OpenSearch.
	 *
	 * @param multiGetRequest MultiGetRequest to retrieve documents from OpenSearch.
	 * @param requestOptions RequestOptions to be passed to the OpenSearch client.
	 * @throws OpenSearchRelatedException OpenSearch error
	 * @return MultiGetResponse with the requested documents.
	 */
	MultiGetResponse mget(MultiGetRequest multiGetRequest, RequestOptions requestOptions) throws OpenSearchRelatedException;

	/**
	 * Searches the OpenSearch index for the documents that match the search criteria.
	 *
	 * @param searchRequest SearchRequest object containing the search criteria.
	 * @param requestOptions RequestOptions object containing the request options.
	 * @throws OpenSearchRelatedException OpenSearch error
	 * @return SearchResponse object containing the search results.
	 */
	SearchResponse search(SearchRequest searchRequest, RequestOptions requestOptions) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;

	/**
	 * Searches the OpenSearch index for the documents that match the search criteria and iterate over all scroll pages.
	 *
	 * @param searchRequest SearchRequest object containing the search criteria.
	 * @throws OpenSearchRelatedException OpenSearch error
	 */
	void search(SearchRequest searchRequest, Consumer<SearchHit> hitConsumer) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException;
}
