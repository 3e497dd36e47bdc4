/*
 * Signals that one or more OpenSearch indices could not be found, keeping the index name both in a
 * field and in the exception's "index" property.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class OpenSearchIndexNotFoundException extends SystemException {
    protected final String index;

    public OpenSearchIndexNotFoundException(String index) {
        super(BpcErrorCode.OPENSEARCH_INDEX_NOT_FOUND, "Index '${index}' not found.", MapUtil.mapOf("index", index));
        this.index = index;
    }

    public OpenSearchIndexNotFoundException(String[] indices) {
        // A null array gives a null index, and {"a", "b"} becomes "a, b".
        this(indices == null ? null : String.join(", ", indices));
    }

    public String getIndex() {
        return index;
    }
}
