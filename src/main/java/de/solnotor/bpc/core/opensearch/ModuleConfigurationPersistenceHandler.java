/*
 * Persists module and module-instance settings as one OpenSearch document each, and reads them
 * back by module, instance and type. Every read and write first makes sure the configuration index
 * exists and then goes through the OpenSearchService. Reads collect all matching documents. Saving
 * fetches the stored documents by id, compares them with the new settings and writes only the
 * changed ones in one bulk request that is refreshed immediately. Password values are encrypted on
 * the way into a document and decrypted on the way out, except in
 * readAllSettingsFromBpcConfigurationIndex.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.SettingsImpl;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.module.simple.CustomFieldsImpl;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.reindex.DeleteByQueryRequest;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Reads and writes the settings of modules and module instances in the index (alias)
 * "bpc-configuration", which is created when missing. Each setting is one document with the id
 * "moduleId_instanceId_name" and the fields id, moduleId, instanceId ("noinstance" for the
 * module's own settings), instanceType ("none" without type), name, type, value and
 * customFields; value and customFields are not indexed. The value of a "password" setting is
 * stored encrypted by the {@link PasswordEncryptorService}.
 */
public class ModuleConfigurationPersistenceHandler {

    private static final Logger LOGGER = LogManager.getLogger(ModuleConfigurationPersistenceHandler.class);

    /**
     * An alias name. ensureIndex creates a generation index behind it, so reads and writes address
     * the alias, not a concrete index.
     */
    private static final String INDEX = ModuleManagerImpl.BPC_CONFIG_INDEX;
    /**
     * The stored instanceId of a module's own settings. instanceQuery maps every id that
     * ModuleConfiguration.isNoModuleInstanceId accepts to this value.
     */
    private static final String NO_INSTANCE = "noinstance";
    /**
     * Page size of each search request. The core service's consumer-based search keeps scrolling,
     * so this does not cap how many settings are read.
     */
    private static final int PAGE_SIZE = 1000;

    private final OpenSearchService oss;
    private final PasswordEncryptorService passwordEncryptorService;

    public ModuleConfigurationPersistenceHandler(OpenSearchService oss, PasswordEncryptorService passwordEncryptorService) {
        this.oss = oss;
        this.passwordEncryptorService = passwordEncryptorService;
    }

    // ---------------------------------------------------------------- reading

    /**
     * @return the ids of the instances of the module that have settings
     */
    public Set<String> readModuleInstanceIDs(String moduleId) throws OpenSearchRelatedException {
        return readModuleInstanceIDs(moduleId, null);
    }

    /**
     * @param instanceType only instances of this type, or all if null
     * @return the ids of the instances of the module that have settings
     */
    public Set<String> readModuleInstanceIDs(String moduleId, String instanceType) throws OpenSearchRelatedException {
        // Filter clauses match exact keyword values without scoring. The mustNot excludes the
        // module's own settings, which are stored under the no-instance id.
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("moduleId", moduleId))
                .mustNot(QueryBuilders.termQuery("instanceId", NO_INSTANCE));
        if (instanceType != null) {
            query.filter(QueryBuilders.termQuery("instanceType", instanceType));
        }
        Set<String> instanceIds = new HashSet<>();
        // Each setting is its own document, so an instance with several settings yields its id
        // several times; the set keeps one. Example: three settings of instance a and two of b
        // give {a, b}.
        searchOrWrap(query, source -> instanceIds.add((String) source.get("instanceId")));
        return instanceIds;
    }

    /**
     * @return the stored instance type of the instance, or null if it has no settings
     */
    public String readInstanceType(String moduleId, String instanceId) throws OpenSearchRelatedException {
        List<String> instanceTypes = new ArrayList<>();
        searchOrWrap(instanceQuery(moduleId, instanceId), source -> instanceTypes.add((String) source.get("instanceType")));
        // Every document of the instance carries an instanceType field. The type of the first hit
        // found is returned; no hit gives null.
        return instanceTypes.isEmpty() ? null : instanceTypes.get(0);
    }

    /**
     * @return the settings of the module (instance) of the given type by name
     */
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId, String instanceType) throws SettingException {
        // Adds the type as a further exact filter, so settings stored under another instance type
        // are not returned.
        return readSettings(instanceQuery(moduleId, instanceId).filter(QueryBuilders.termQuery("instanceType", instanceType)));
    }

    /**
     * @param instanceId the instance id, or one naming no instance for the module's own settings
     * @return the settings of the module (instance) by name
     */
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId) throws SettingException {
        return readSettings(instanceQuery(moduleId, instanceId));
    }

    private Map<String, Setting> readSettings(BoolQueryBuilder query) throws SettingException {
        List<Map<String, Object>> documents = new ArrayList<>();
        try {
            // Documents are collected first and converted afterwards, because toSetting throws the
            // checked SettingException, which a Consumer lambda cannot throw.
            searchOrWrap(query, documents::add);
        } catch (OpenSearchRelatedException ex) {
            throw new SettingException(BpcErrorCode.OPENSEARCH_ERROR, "Failed to read settings: ${error}", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
        Map<String, Setting> settings = new HashMap<>();
        for (Map<String, Object> document : documents) {
            Setting setting = toSetting(document);
            // Keyed by setting name; if two documents share a name, the later hit replaces the
            // earlier one.
            settings.put(setting.getName(), setting);
        }
        return settings;
    }

    /**
     * Reads all settings of the given index as stored (password values stay encrypted).
     */
    public static Settings readAllSettingsFromBpcConfigurationIndex(OpenSearchService oss, String indexName) throws OpenSearchRelatedException, OpenSearchIndexNotFoundException {
        Settings settings = new SettingsImpl();
        // Calls no ensureIndex, because the index is named by the caller. A missing index raises
        // OpenSearchIndexNotFoundException.
        SearchRequest searchRequest = new SearchRequest(indexName).source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(PAGE_SIZE));
        // toStoredSetting skips decryption, so password values stay as stored. This method is
        // static and has no encryptor.
        oss.search(searchRequest, hit -> settings.add(toStoredSetting(hit.getSourceAsMap())));
        return settings;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Stores the setting if it differs from the stored one.
     *
     * @return whether it was written
     */
    public boolean saveSetting(Setting setting) throws SettingException {
        return saveSettings(Collections.singletonList(setting));
    }

    /**
     * Stores those settings that differ from the stored ones (in one bulk request).
     *
     * @return whether any setting was written
     */
    public boolean saveSettings(Collection<Setting> settings) throws SettingException {
        // Returns before ensureIndex, so an empty call creates no index.
        if (settings.isEmpty()) {
            return false;
        }
        try {
            // Runs first so that the multi-get and the bulk write do not fail on a missing index.
            ensureIndex();
            MultiGetRequest multiGetRequest = new MultiGetRequest();
            // Fetches the stored version of every setting in one round trip by document id.
            settings.forEach(setting -> multiGetRequest.add(INDEX, setting.getId()));
            Map<String, Setting> storedSettings = new HashMap<>();
            for (MultiGetItemResponse item : this.oss.mget(multiGetRequest, RequestOptions.DEFAULT)) {
                // A failed item aborts the whole save before anything is written.
                if (item.isFailed()) {
                    throw new SettingException(BpcErrorCode.OPENSEARCH_ERROR, "Failed to read the setting '${id}': ${error}",
                            MapUtil.mapOf("id", item.getId(), "error", item.getFailure().getMessage()), item.getFailure().getFailure());
                }
                if (item.getResponse().isExists()) {
                    // Decrypted through toSetting, so the comparison below uses plaintext values
                    // on both sides. A document that does not exist leaves no entry, so that
                    // setting counts as different.
                    storedSettings.put(item.getId(), toSetting(item.getResponse().getSourceAsMap()));
                }
            }

            // IMMEDIATE refresh makes the written settings visible to the search-based reads as
            // soon as this call returns.
            BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            for (Setting setting : settings) {
                // Unchanged settings are skipped. If the collection holds the same id twice, both
                // are compared with the same stored version, and the later request in the bulk
                // wins.
                if (settingsAreDifferent(storedSettings.get(setting.getId()), setting)) {
                    bulkRequest.add(new IndexRequest(INDEX).id(setting.getId()).source(toDocument(setting)));
                }
            }
            // Every setting equals its stored version. Nothing is sent, and false tells the caller
            // that no write happened.
            if (bulkRequest.numberOfActions() == 0) {
                return false;
            }
            LOGGER.info("Saving {} settings", bulkRequest.numberOfActions());
            BulkResponse bulkResponse = this.oss.bulk(bulkRequest, RequestOptions.DEFAULT);
            // Bulk items are independent, so the items that succeeded stay written even though the
            // method throws.
            if (bulkResponse.hasFailures()) {
                throw new SettingException(BpcErrorCode.OPENSEARCH_ERROR, "Failed to save settings: ${error}",
                        MapUtil.mapOf("error", bulkResponse.buildFailureMessage()), null);
            }
            return true;
        } catch (OpenSearchRelatedException | OpenSearchIndexNotFoundException ex) {
            throw new SettingException(BpcErrorCode.OPENSEARCH_ERROR, "Failed to save settings: ${error}", MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    /**
     * Deletes the document by id with immediate refresh. Deleting a setting that is not stored
     * raises no error here, since the delete response carries that result instead of an exception.
     */
    public void deleteSetting(Setting setting) throws SettingException {
        try {
            ensureIndex();
            this.oss.delete(new DeleteRequest(INDEX, setting.getId()).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        } catch (OpenSearchRelatedException | OpenSearchIndexNotFoundException ex) {
            throw new SettingException(BpcErrorCode.OPENSEARCH_ERROR, "Failed to delete the setting '${id}': ${error}",
                    MapUtil.mapOf("id", setting.getId(), "error", ex.getMessage()), ex);
        }
    }

    /**
     * Deletes all settings of the module instance.
     */
    public void deleteModuleInstance(String moduleId, String instanceId) throws OpenSearchRelatedException {
        try {
            ensureIndex();
            // Removes every setting document of the instance in one delete-by-query with refresh.
            // Given a no-instance id, it removes the module's own settings instead.
            DeleteByQueryRequest request = new DeleteByQueryRequest(INDEX).setQuery(instanceQuery(moduleId, instanceId)).setRefresh(true);
            this.oss.deleteByQuery(request, RequestOptions.DEFAULT);
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    // ---------------------------------------------------------------- comparing

    /**
     * Compares name, type, owner, value and custom fields; values are compared in their JSON
     * form (so 1 and 1L are equal). A missing setting differs from any existing one.
     */
    public static boolean settingsAreDifferent(Setting setting1, Setting setting2) throws SettingException {
        // Both null gives false; exactly one null gives true. Reference comparison tells these
        // cases apart.
        if (setting1 == null || setting2 == null) {
            return setting1 != setting2;
        }
        // Owner means moduleId, instanceId and instanceType; the document id itself is not
        // compared.
        return !Objects.equals(setting1.getName(), setting2.getName())
                || !Objects.equals(setting1.getType(), setting2.getType())
                || !Objects.equals(setting1.getModuleId(), setting2.getModuleId())
                || !Objects.equals(setting1.getInstanceId(), setting2.getInstanceId())
                || !Objects.equals(setting1.getInstanceType(), setting2.getInstanceType())
                || !Objects.equals(asJson(setting1.getValue()), asJson(setting2.getValue()))
                || !Objects.equals(asJson(customFieldsOf(setting1)), asJson(customFieldsOf(setting2)));
    }

    /**
     * Null when the setting has no custom fields; asJson then turns it into null.
     */
    private static Map<String, Object> customFieldsOf(Setting setting) {
        return setting.getCustomFields() == null ? null : setting.getCustomFields().asMap();
    }

    private static Object asJson(Object value) throws SettingException {
        try {
            // The value is wrapped in a single-key map before serialising, so scalars, lists and
            // null go through the same object round trip. The value is then taken back out of the
            // parsed map.
            return JsonUtil.jsonStringAsMap(JsonUtil.convertPojoToJsonString(MapUtil.mapOf("value", value))).get("value");
        } catch (Exception ex) {
            throw new SettingException(BpcErrorCode.JSON_GENERATION_FAILED, "The setting value cannot be converted to JSON: ${error}",
                    MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    // ---------------------------------------------------------------- documents

    private Map<String, Object> toDocument(Setting setting) throws SettingException {
        Object value = setting.getValue();
        // Only string values of type password (any letter case) are encrypted. A non-string
        // password value is stored as is.
        if (isPassword(setting.getType()) && value instanceof String) {
            try {
                value = this.passwordEncryptorService.encrypt((String) value);
            } catch (GeneralSecurityException ex) {
                throw new SettingException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Failed to encrypt the password of the setting '${id}'.",
                        MapUtil.mapOf("id", setting.getId()), ex);
            }
        }
        // A LinkedHashMap keeps the fields in this order in the stored source.
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("id", setting.getId());
        document.put("moduleId", setting.getModuleId());
        document.put("instanceId", setting.getInstanceId());
        document.put("instanceType", setting.getInstanceType());
        document.put("name", setting.getName());
        document.put("type", setting.getType());
        document.put("value", value);
        document.put("customFields", customFieldsOf(setting));
        return document;
    }

    private Setting toSetting(Map<String, Object> document) throws SettingException {
        SimpleSettingImpl setting = toStoredSetting(document);
        if (isPassword(setting.getType()) && setting.getValue() instanceof String) {
            try {
                setting.setValue(this.passwordEncryptorService.decrypt((String) setting.getValue()));
            } catch (GeneralSecurityException ex) {
                throw new SettingException(BpcErrorCode.VALIDATION_INVALID_INPUT, "Failed to decrypt the password of the setting '${id}'.",
                        MapUtil.mapOf("id", setting.getId()), ex);
            }
        }
        return setting;
    }

    @SuppressWarnings("unchecked")
    private static SimpleSettingImpl toStoredSetting(Map<String, Object> document) {
        Object customFields = document.get("customFields");
        // A customFields value that is not an object is passed to CustomFieldsImpl as null. The
        // other fields are cast, so a stored value of another type fails with ClassCastException.
        return new SimpleSettingImpl(document.get("value"), (String) document.get("name"), (String) document.get("type"),
                (String) document.get("moduleId"), (String) document.get("instanceId"), (String) document.get("instanceType"),
                new CustomFieldsImpl(customFields instanceof Map ? (Map<String, Object>) customFields : null));
    }

    private static boolean isPassword(String type) {
        return "password".equalsIgnoreCase(type);
    }

    // ---------------------------------------------------------------- index

    private static BoolQueryBuilder instanceQuery(String moduleId, String instanceId) {
        // Term filters on keyword fields match exact values. The instance id is translated so that
        // the module's own settings are found under noinstance.
        return QueryBuilders.boolQuery()
                .filter(QueryBuilders.termQuery("moduleId", moduleId))
                .filter(QueryBuilders.termQuery("instanceId", ModuleConfiguration.isNoModuleInstanceId(instanceId) ? NO_INSTANCE : instanceId));
    }

    private void searchOrWrap(BoolQueryBuilder query, Consumer<Map<String, Object>> sourceConsumer) throws OpenSearchRelatedException {
        // Reads also create the index when it is missing, so a fresh installation gets empty
        // results instead of an error.
        ensureIndex();
        SearchRequest searchRequest = new SearchRequest(INDEX).source(new SearchSourceBuilder().query(query).size(PAGE_SIZE));
        try {
            this.oss.search(searchRequest, hit -> sourceConsumer.accept(hit.getSourceAsMap()));
        } catch (OpenSearchIndexNotFoundException ex) {
            throw new OpenSearchRelatedException(ex);
        }
    }

    /**
     * Creates the index with the current model version and the alias "bpc-configuration" if
     * there is none.
     */
    private void ensureIndex() throws OpenSearchRelatedException {
        // existsIndex is asked for the alias name; it is true while the alias points at an index.
        if (this.oss.existsIndex(INDEX)) {
            return;
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        // Keyword fields are indexed as one exact token, which the term queries of this class
        // require.
        for (String field : new String[] { "id", "moduleId", "instanceId", "instanceType", "name", "type" }) {
            properties.put(field, MapUtil.mapOf("type", "keyword"));
        }
        // enabled false keeps value and customFields in the source without parsing them into the
        // mapping. Any JSON shape is therefore accepted and never causes a mapping conflict.
        properties.put("value", MapUtil.mapOf("type", "object", "enabled", false));
        properties.put("customFields", MapUtil.mapOf("type", "object", "enabled", false));
        // The current model version goes into _meta, where getModelVersion reads it back.
        Map<String, Object> mapping = MapUtil.mapOf(
                "_meta", MapUtil.mapOf(OpenSearchServiceImpl.META_DATA_KEY_MODEL_VERSION, BpcIndicesMigrator.getCurrentModelVersionOfBpcConfigurationIndex()),
                "properties", properties);
        // A new generation name is created, and the alias is moved onto it in the same createIndex
        // call.
        String indexName = this.oss.createIndex(this.oss.newIndexNameForAlias(INDEX), INDEX, null, mapping);
        LOGGER.info("Created the index '{}' for the alias '{}'", indexName, INDEX);
    }
}
