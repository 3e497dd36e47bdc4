package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.OpenSearchIndexNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.client.RequestOptions;

/**
 * Adds looked-up data to documents before they are written. The "joins" setting is a list of
 * joins like {"field": "customerId", "index": "customers", "targetField": "customer"}: the value
 * of "field" is the id of a document of "index", whose source is put under "targetField". Found
 * (and not found) documents are cached until {@link #clearCache()}.
 */
public class LookupJoins {

    private static final Logger LOGGER = LogManager.getLogger(LookupJoins.class);

    private final List<Join> joins = new ArrayList<>();
    private final Map<String, Optional<Map<String, Object>>> cache = new ConcurrentHashMap<>();

    /**
     * @param joinsSetting the "joins" setting, null for none
     */
    public LookupJoins(Setting joinsSetting) {
        List<Map<String, Object>> joinDefinitions = joinsSetting == null ? null : joinsSetting.getSettingValue().asList();
        if (joinDefinitions != null) {
            for (Map<String, Object> joinDefinition : joinDefinitions) {
                this.joins.add(new Join(String.valueOf(joinDefinition.get("field")), String.valueOf(joinDefinition.get("index")),
                        String.valueOf(joinDefinition.get("targetField"))));
            }
        }
    }

    /**
     * Puts the looked-up documents into the document. A key without document, or a lookup index
     * that does not exist, adds nothing.
     */
    public void apply(OpenSearchService oss, Map<String, Object> document) throws OpenSearchRelatedException {
        for (Join join : this.joins) {
            Object key = document.get(join.field);
            if (key == null) {
                continue;
            }
            Optional<Map<String, Object>> lookedUp = lookup(oss, join.index, key.toString());
            if (lookedUp.isPresent()) {
                document.put(join.targetField, lookedUp.get());
            }
        }
    }

    private Optional<Map<String, Object>> lookup(OpenSearchService oss, String index, String id) throws OpenSearchRelatedException {
        String cacheKey = index + '\u0000' + id;
        Optional<Map<String, Object>> cached = this.cache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Optional<Map<String, Object>> result;
        try {
            GetResponse response = oss.get(new GetRequest(index, id), RequestOptions.DEFAULT);
            result = response.isExists() ? Optional.of(Collections.unmodifiableMap(response.getSourceAsMap())) : Optional.empty();
        } catch (OpenSearchIndexNotFoundException ex) {
            LOGGER.debug("The lookup index '{}' does not exist.", index);
            return Optional.empty();
        }
        this.cache.put(cacheKey, result);
        return result;
    }

    public void clearCache() {
        this.cache.clear();
    }

    private static final class Join {
        private final String field;
        private final String index;
        private final String targetField;

        private Join(String field, String index, String targetField) {
            this.field = field;
            this.index = index;
            this.targetField = targetField;
        }
    }
}
