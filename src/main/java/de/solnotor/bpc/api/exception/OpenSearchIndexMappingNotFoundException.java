/*
 * Signals that an index has no mapping.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when an index has no mapping.
 */
public class OpenSearchIndexMappingNotFoundException extends SystemException {
    public OpenSearchIndexMappingNotFoundException(String index) {
        // The index name goes into details under "index", the key named by the message
        // placeholder.
        super(BpcErrorCode.OPENSEARCH_INDEX_MAPPING_NOT_FOUND, "Mapping of the index '${index}' not found.", MapUtil.mapOf("index", index));
    }
}
