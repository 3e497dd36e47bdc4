package de.solnotor.bpc.core.replicator.consistency;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a consistency check: how many source records of the checked time range there
 * are, how many of them have no document in the target index, and the first of their ids.
 */
public class ConsistencyCheckResult {

    /**
     * How many ids of missing documents are kept.
     */
    public static final int MAX_KEPT_MISSING_RECORD_IDS = 100;

    private final Date fromDate;
    private final Date toDate;
    private final Date checkDate = new Date();
    private long sourceRecordCount;
    private long missingTargetDocumentCount;
    private final List<String> missingRecordIds = new ArrayList<>();

    public ConsistencyCheckResult(Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    void addSourceRecords(long count) {
        this.sourceRecordCount += count;
    }

    void addMissingRecordId(String recordId) {
        this.missingTargetDocumentCount++;
        if (this.missingRecordIds.size() < MAX_KEPT_MISSING_RECORD_IDS) {
            this.missingRecordIds.add(recordId);
        }
    }

    public boolean areSourceAndTargetConsistent() {
        return this.missingTargetDocumentCount == 0;
    }

    public long getSourceRecordCount() {
        return this.sourceRecordCount;
    }

    public long getMissingTargetDocumentCount() {
        return this.missingTargetDocumentCount;
    }

    public List<String> getMissingRecordIds() {
        return this.missingRecordIds;
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("consistent", areSourceAndTargetConsistent());
        map.put("checkDate", this.checkDate.toInstant().toString());
        map.put("fromDate", this.fromDate.toInstant().toString());
        map.put("toDate", this.toDate.toInstant().toString());
        map.put("sourceRecordCount", this.sourceRecordCount);
        map.put("missingTargetDocumentCount", this.missingTargetDocumentCount);
        map.put("missingRecordIds", this.missingRecordIds);
        return map;
    }

    @Override
    public String toString() {
        return "ConsistencyCheckResult" + asMap();
    }
}
