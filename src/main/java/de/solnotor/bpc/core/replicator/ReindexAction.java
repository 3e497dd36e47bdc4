package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.logservice.LogServiceModuleInstance;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Copies the documents of an index into a new index of the same alias and moves the aliases to
 * it; the source index is then deleted or closed. The new index gets the creation settings of a
 * related replication job, else the default ones. Its mapping is the source's (copyIndexMapping),
 * else the mapping of a related replication job, else the default dynamic templates; the meta data
 * of the source goes with it when copyMetaData is set.
 */
public class ReindexAction {

    private static final Logger LOGGER = LogManager.getLogger(ReindexAction.class);

    private final OpenSearchService oss;
    private final String sourceIndexName;
    private final String aliasName;
    private final String targetIndexName;
    private final boolean copyIndexMapping;
    private final boolean copyMetaData;
    private final boolean deleteSourceIndexAfterwards;
    private final Map<String, ?> defaultIndexCreationSettings;
    private final List<?> defaultDynamicTemplates;
    /**
     * These are empty until set, so perform and the lookups for settings and mappings work without
     * the setters.
     */
    private List<ReplicationJob> relatedReplicationJobs = Collections.emptyList();
    private List<LogServiceModuleInstance> relatedLogServices = Collections.emptyList();

    /**
     * @param indexName the name of the index to reindex, which must have an alias
     */
    public ReindexAction(BundleContext bundleContext, OpenSearchService oss, String indexName, boolean copyIndexMapping, boolean copyMetaData,
            boolean deleteSourceIndexAfterwards, Map<String, ?> defaultIndexCreationSettings, List<?> defaultDynamicTemplates)
            throws OpenSearchRelatedException, ReindexActionException {
        this.oss = oss;
        this.sourceIndexName = indexName;
        this.copyIndexMapping = copyIndexMapping;
        this.copyMetaData = copyMetaData;
        this.deleteSourceIndexAfterwards = deleteSourceIndexAfterwards;
        this.defaultIndexCreationSettings = defaultIndexCreationSettings;
        this.defaultDynamicTemplates = defaultDynamicTemplates;

        // An alias derived from the index name is preferred. Otherwise one of the index's aliases
        // is taken, and with several of them the set's order decides which.
        String alias = oss.aliasFromBpcIndexName(indexName);
        if (alias == null) {
            Set<String> aliases = oss.getAliasesForIndexName(indexName);
            alias = aliases.isEmpty() ? null : aliases.iterator().next();
        }
        if (alias == null) {
            throw new ReindexActionException(BpcErrorCode.VALIDATION_INVALID_INPUT, "The index '${index}' has no alias, so it cannot be reindexed.",
                    MapUtil.mapOf("index", indexName));
        }
        this.aliasName = alias;
        // The target name comes from the alias, so the new index belongs to the same alias.
        this.targetIndexName = oss.newIndexNameForAlias(alias);
    }

    public void setRelatedReplicationJobs(List<ReplicationJob> relatedReplicationJobs) {
        this.relatedReplicationJobs = relatedReplicationJobs;
    }

    public void setRelatedLogServices(List<LogServiceModuleInstance> relatedLogServices) {
        this.relatedLogServices = relatedLogServices;
    }

    public String getSourceIndexName() {
        return this.sourceIndexName;
    }

    public String getAliasName() {
        return this.aliasName;
    }

    public String getTargetIndexName() {
        return this.targetIndexName;
    }

    public Map<String, Object> getSourceIndexSettings() {
        return this.oss.getSettings(this.sourceIndexName);
    }

    public Map<String, Object> getSourceIndexMappings() {
        return this.oss.getMapping(this.sourceIndexName);
    }

    /**
     * @return the settings the target index is created with
     */
    private Map<String, Object> getTargetIndexCreationSettings() {
        for (ReplicationJob replicationJob : this.relatedReplicationJobs) {
            if (replicationJob.getTarget().hasIndexCreationSettings()) {
                // The first related job with creation settings wins, so the order of the list
                // matters.
                return replicationJob.getTarget().getIndexCreationSettings();
            }
        }
        // A copy is returned, so the shared default map is not handed out.
        return this.defaultIndexCreationSettings == null ? null : new HashMap<>(this.defaultIndexCreationSettings);
    }

    /**
     * @return the mapping the target index is created with
     */
    public Map<String, Object> getTargetIndexMappings() {
        Map<String, Object> sourceMapping = getSourceIndexMappings();
        Map<String, Object> mapping = new HashMap<>();
        // With copyIndexMapping but no source mapping, the job or default mapping is used instead.
        if (this.copyIndexMapping && sourceMapping != null) {
            mapping.putAll(sourceMapping);
        } else {
            for (ReplicationJob replicationJob : this.relatedReplicationJobs) {
                if (replicationJob.getTarget().hasIndexMappings()) {
                    mapping.putAll(replicationJob.getTarget().getIndexMappings());
                    break;
                }
            }
            // Default dynamic templates are used only when no related job supplied a mapping.
            if (mapping.isEmpty() && this.defaultDynamicTemplates != null && !this.defaultDynamicTemplates.isEmpty()) {
                mapping.put("dynamic_templates", new ArrayList<>(this.defaultDynamicTemplates));
            }
        }
        // The _meta of whichever mapping was chosen is dropped, so the target carries meta data
        // only from the source, and only when copyMetaData is set.
        mapping.remove("_meta");
        if (this.copyMetaData && sourceMapping != null && sourceMapping.get("_meta") != null) {
            mapping.put("_meta", sourceMapping.get("_meta"));
        }
        return mapping;
    }

    /**
     * Creates an index the way the target index would be created, reads its settings and deletes
     * it again.
     */
    public Map<String, Object> getIndexSettingsOfTemporarilyCreateTargetIndex() throws OpenSearchRelatedException, ReindexActionException {
        // The prefix keeps this index apart from the real target name. The finally block deletes
        // it even when reading its settings fails.
        String temporaryIndexName = "tmp-" + this.targetIndexName;
        createIndex(temporaryIndexName);
        try {
            return this.oss.getSettings(temporaryIndexName);
        } finally {
            this.oss.deleteIndex(temporaryIndexName);
        }
    }

    private void createIndex(String indexName) throws OpenSearchRelatedException, ReindexActionException {
        // An empty result from createIndex counts as a failure.
        if (this.oss.createIndex(indexName, null, getTargetIndexCreationSettings(), getTargetIndexMappings()).isEmpty()) {
            throw new ReindexActionException(CoreErrorCode.UNEXPECTED, "The index '${index}' could not be created.", MapUtil.mapOf("index", indexName));
        }
    }

    /**
     * Creates the target index, copies the documents, moves the aliases of the source index to the
     * target and deletes or closes the source. The target index is deleted again if copying fails.
     */
    public void perform() throws OpenSearchRelatedException, ReindexActionException {
        LOGGER.info("Reindex of '{}' into '{}' (replication jobs {}, log services {})", this.sourceIndexName, this.targetIndexName,
                this.relatedReplicationJobs.stream().map(ReplicationJob::getId).toList(),
                this.relatedLogServices.stream().map(LogServiceModuleInstance::getModuleId).toList());
        // The aliases are read before anything changes, so exactly the aliases the source has at
        // the start are moved.
        Set<String> aliases = this.oss.getAliasesForIndexName(this.sourceIndexName);
        // The target is created first. If this fails, neither the source nor its aliases have been
        // touched.
        createIndex(this.targetIndexName);
        try {
            this.oss.reindex(this.sourceIndexName, this.targetIndexName, null);
        } catch (OpenSearchRelatedException ex) {
            // The partly filled target is removed so that a later attempt can create it anew. The
            // source still has its aliases and stays open.
            this.oss.deleteIndex(this.targetIndexName);
            throw ex;
        }
        // Aliases move only after a complete copy. If a move fails, the remaining aliases stay on
        // the source, which stays open.
        for (String alias : aliases) {
            this.oss.moveAlias(alias, this.targetIndexName);
        }
        // The source is removed or closed last, after all of its aliases point to the target.
        if (this.deleteSourceIndexAfterwards) {
            this.oss.deleteIndex(this.sourceIndexName);
        } else {
            this.oss.closeIndex(this.sourceIndexName);
        }
    }
}
