package de.solnotor.bpc.api.opensearch;

/**
 * What the BPC index naming (alias-version-yyyyMMdd-HHmmssSSS) tells about an index.
 */
public class BpcIndexInfo {

    private final String indexName;
    private final String alias;
    private final String bpcVersion;
    /**
     * Milliseconds since the epoch, taken from the yyyyMMdd-HHmmssSSS part of the name, or -1.
     */
    private final long creationTimestamp;

    /**
     * Takes the parts as given; nothing here checks them against indexName.
     */
    public BpcIndexInfo(String indexName, String alias, String bpcVersion, long creationTimestamp) {
        this.indexName = indexName;
        this.alias = alias;
        this.bpcVersion = bpcVersion;
        this.creationTimestamp = creationTimestamp;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * @return BPC release version from the index name, or null
     */
    public String getBpcVersion() {
        return bpcVersion;
    }

    /**
     * @return milliseconds since the epoch from the index name, or -1
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    @Override
    public String toString() {
        return "BpcIndexInfo{indexName=" + indexName + ", alias=" + alias + ", bpcVersion=" + bpcVersion
                + ", creationTimestamp=" + creationTimestamp + "}";
    }
}
