package de.solnotor.bpc.opensearch.plugin.dto;

/**
 * A document operation in an index for which a changes filter is registered.
 */
public class IndexOperationDTO implements OpenSearchPluginDTO {

    private String index;
    private String id;
    /**
     * "INDEX" (created or updated) or "DELETE".
     */
    private String operation;

    /**
     * Only built from JSON; a key missing from the JSON leaves its field null.
     */
    private IndexOperationDTO() {
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public String getOperation() {
        return operation;
    }
}
