/*
 * Reads a bundle's managed-index declarations, remembers them by alias and makes OpenSearch match
 * them. An alias without an index gets a new index built from its declaration; an existing one
 * gets the declared mappings added. createManagedIndex looks the declaration up again, so
 * prepareManagedIndices must have run for an alias before that alias can be created. A repeated
 * preparation of the same alias replaces the earlier declaration.
 */
package de.solnotor.bpc.core.opensearch;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.opensearch.ManagedIndicesHandler;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

/**
 * Managed indices are declared by a bundle in the resource {@value #MANAGED_INDICES_RESOURCE}:
 * a JSON object from alias name to
 * {@code {"modelVersion": 1, "settings": {...}, "mappings": {...}}}, all parts optional.
 * Without settings the default index creation settings are used, without mappings the default
 * dynamic templates. The model version is stored in the mapping's _meta when the index is created.
 */
public class ManagedIndicesHandlerImpl implements ManagedIndicesHandler {

    private static final Logger LOGGER = LogManager.getLogger(ManagedIndicesHandlerImpl.class);

    public static final String MANAGED_INDICES_RESOURCE = "opensearch/managed_indices.json";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final OpenSearchService oss;
    /**
     * Holds each alias's last declaration. A ConcurrentHashMap, so lookups from other threads need
     * no extra locking.
     */
    private final Map<String, Map<String, Object>> managedIndices = new ConcurrentHashMap<>();

    public ManagedIndicesHandlerImpl(OpenSearchService oss) {
        this.oss = oss;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void prepareManagedIndices(Bundle bundle) throws OpenSearchRelatedException {
        LOGGER.info("prepareManagedIndices bundle={}", bundle);
        URL resource = bundle.getResource(MANAGED_INDICES_RESOURCE);
        if (resource == null) {
            LOGGER.debug("The bundle {} declares no managed indices.", bundle);
            return;
        }
        Map<String, Object> configuration;
        try (InputStream in = resource.openStream()) {
            // Any JSON object parses to a Map. Invalid JSON, or a top level that is not an object,
            // fails here and is wrapped as OpenSearchRelatedException.
            configuration = MAPPER.readValue(in, Map.class);
        } catch (IOException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        prepareManagedIndices(configuration);
    }

    /**
     * Registers the declared indices, creates the missing ones and puts the declared mappings on
     * the existing ones.
     *
     * @param configuration alias name to index declaration
     */
    @SuppressWarnings("unchecked")
    public void prepareManagedIndices(Map<String, Object> configuration) throws OpenSearchRelatedException {
        for (Map.Entry<String, Object> entry : configuration.entrySet()) {
            String alias = entry.getKey();
            // A declaration that is not a JSON object, e.g. null or true, is treated as an empty
            // one: default settings and mappings, no model version.
            Map<String, Object> declaration = entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue() : new HashMap<>();
            // Registered before the existence check, because createManagedIndex reads the
            // declaration back from this map.
            this.managedIndices.put(alias, declaration);

            if (!this.oss.existsIndex(alias)) {
                createManagedIndex(alias);
            } else if (declaration.get("mappings") instanceof Map) {
                // Copied so that removing _meta leaves the registered declaration intact;
                // createManagedIndex still needs it with its _meta.
                Map<String, Object> mappings = new HashMap<>((Map<String, Object>) declaration.get("mappings"));
                // _meta would replace the stored meta data (model version).
                mappings.remove("_meta");
                LOGGER.info("Update the mapping of the managed index '{}'", alias);
                this.oss.updateIndexMapping(alias, mappings);
            }
        }
    }

    @Override
    public boolean isManagedIndex(String alias) {
        return alias != null && this.managedIndices.containsKey(alias);
    }

    @Override
    public String createManagedIndex(String alias) throws OpenSearchRelatedException {
        return createManagedIndex(alias, this.oss.newIndexNameForAlias(alias), true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public String createManagedIndex(String alias, String indexName, boolean setAlias) throws OpenSearchRelatedException {
        LOGGER.info("createManagedIndex alias={}, indexName={}, setAlias={}", alias, indexName, setAlias);
        Map<String, Object> declaration = this.managedIndices.get(alias);
        // Refuses aliases that were never registered through prepareManagedIndices.
        if (declaration == null) {
            throw new OpenSearchRelatedException(new IllegalArgumentException("'" + alias + "' is not a managed index."));
        }

        Map<String, Object> settings = (Map<String, Object>) declaration.get("settings");
        Map<String, Object> mappings = declaration.get("mappings") instanceof Map
                ? new HashMap<>((Map<String, Object>) declaration.get("mappings")) : new HashMap<>();
        // Without a model version the declared mappings are used as given. An empty mapping then
        // lets createIndex apply the default dynamic templates itself.
        if (declaration.get("modelVersion") != null) {
            // With a model version, the added _meta makes the mapping non-empty, so createIndex
            // would skip its own fallback. The default dynamic templates are therefore inserted
            // here when nothing else is declared.
            if (mappings.isEmpty() && this.oss.getDefaultDynamicTemplates() != null) {
                mappings.put("dynamic_templates", this.oss.getDefaultDynamicTemplates());
            }
            // A declared _meta is copied and kept; only the model version key is set in it.
            // Example: {modelVersion: 3, mappings: {}} yields mappings {dynamic_templates:
            // defaults, _meta: {modelVersion: 3}}.
            Map<String, Object> meta = mappings.get("_meta") instanceof Map ? new HashMap<>((Map<String, Object>) mappings.get("_meta")) : new HashMap<>();
            meta.put(OpenSearchServiceImpl.META_DATA_KEY_MODEL_VERSION, declaration.get("modelVersion"));
            mappings.put("_meta", meta);
        }

        // With setAlias false, no alias is set or moved. createIndex returns an empty string if
        // the creation was not acknowledged.
        return this.oss.createIndex(indexName, setAlias ? alias : null, settings, mappings);
    }
}
