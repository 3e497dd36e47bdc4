/*
 * Streams the matching rows forward only, skips those the job settings exclude, turns each kept
 * row into a document and sends the documents to the given index in bulk requests. The index
 * mapping is updated from the result columns before any document is sent. Each bulk that succeeds
 * adds its item count to the result and, when a percolators processor is given, hands it the IDs
 * of that bulk.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.PercolatorsProcessor;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DatabaseProduct.Identifier;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;

/**
 * Copies the records of a replication job's source whose last update lies in a time range into
 * an index, in bulks of the job's block size, the way the regular run writes them. Used by the
 * tail sync and the shadow copy.
 */
public final class DbRecordsToIndexCopier {

    private DbRecordsToIndexCopier() {
    }

    /**
     * @param percolatorsProcessor collects the ids of the written documents, may be null
     * @return the number of documents written
     */
    public static int copy(ReplicationJob replicationJob, Connection connection, OpenSearchService oss, String indexName,
            Timestamp fromDate, Timestamp toDate, PercolatorsProcessor percolatorsProcessor) throws Exception {
        ReplicationSource source = replicationJob.getSource();
        ReplicationJobSettings settings = replicationJob.getSettings();
        Identifier dbIdentifier = DatabaseProduct.getIdentifier(connection);
        // The range is open at fromDate and closed at toDate, so two copies sharing a bound
        // neither skip nor repeat a record at it; ascending order sends older updates first.
        String query = new DbQueryBuilder(dbIdentifier).withCommonTableExpressionQuery(source.getTable(), source.getCommonTableExpressionQuery())
                .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ? ORDER BY $LASTUPDATE_COLUMN ASC")
                .withPlaceHolders(MapUtil.mapOf("$TABLE", source.getTable(), "$LASTUPDATE_COLUMN", source.getLastUpdateColumn()))
                .build();

        // Some drivers stream rows by fetch size only with auto-commit off; without it they may
        // load the whole result into memory.
        connection.setAutoCommit(false);
        int counter = 0;
        try (PreparedStatement preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            Calendar lastUpdateColumnCalendar = source.getLastUpdateColumnTimeZoneCalendar();
            if (lastUpdateColumnCalendar != null) {
                preparedStatement.setTimestamp(1, fromDate, lastUpdateColumnCalendar);
                preparedStatement.setTimestamp(2, toDate, lastUpdateColumnCalendar);
            } else {
                preparedStatement.setTimestamp(1, fromDate);
                preparedStatement.setTimestamp(2, toDate);
            }
            // Matching the fetch size to the block size lets each driver round trip fill about one
            // bulk.
            preparedStatement.setFetchSize(settings.getBlockSize());
            if (source.getQueryTimeoutInSeconds() >= 0) {
                preparedStatement.setQueryTimeout(source.getQueryTimeoutInSeconds());
            }
            try (ResultSet rs = preparedStatement.executeQuery()) {
                // Runs once from the result set's column metadata, before any document is sent.
                new OpenSearchIndexMappingUpdater(replicationJob.getId(), replicationJob.getTarget()).updateMapping(oss, indexName, rs.getMetaData());
                DbResultSetToJsonConverter converter = replicationJob.createDbResultSetToJsonConverter(dbIdentifier, oss);
                BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                while (rs.next()) {
                    // Excluded rows count neither toward the block nor toward the result.
                    if (!settings.isRecordToReplicate(rs)) {
                        continue;
                    }
                    // The document id is built from the configured id columns, so a record copied
                    // again replaces its earlier document.
                    IndexRequest indexRequest = new IndexRequest().index(indexName)
                            .id(OpenSearchRecordID.create(rs, source.getIdColumns()))
                            .source(converter.resultToJsonObject(rs, settings.isSyncFiles(), settings.isUnzipSyncedFiles(),
                                    source.getDateFieldColumnsTimeZoneCalendar(), source.getLastUpdateColumn(), lastUpdateColumnCalendar));
                    // With files synced, each request passes through the index's attachments
                    // pipeline, which reads the base64 field the converter fills.
                    if (settings.isSyncFiles()) {
                        indexRequest.setPipeline(oss.getAttachmentsPipelineName(indexName));
                    }
                    bulkRequest.add(indexRequest);
                    // Example: block size 500 and 1,203 kept rows give bulks of 500, 500 and 203,
                    // the last sent after the loop; with block size 0 this never matches, so all
                    // rows go in that final bulk.
                    if (bulkRequest.numberOfActions() == settings.getBlockSize()) {
                        counter += send(oss, bulkRequest, percolatorsProcessor);
                        // A fresh request replaces the sent one, because a BulkRequest keeps every
                        // request added to it.
                        bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(60));
                    }
                }
                // Sends the remainder; skipped when no row was kept or the kept rows filled whole
                // blocks exactly.
                if (bulkRequest.numberOfActions() > 0) {
                    counter += send(oss, bulkRequest, percolatorsProcessor);
                }
            }
        } finally {
            // Runs after success and failure alike; only reads happened, so the rollback just ends
            // the transaction.
            connection.rollback();
        }
        return counter;
    }

    private static int send(OpenSearchService oss, BulkRequest bulkRequest, PercolatorsProcessor percolatorsProcessor) throws Exception {
        BulkResponse bulkResponse = oss.bulk(bulkRequest, RequestOptions.DEFAULT);
        // Any failed item aborts the whole copy with the failure message; bulks sent earlier stay
        // written, and the percolators processor never sees this bulk's IDs.
        if (bulkResponse.hasFailures()) {
            throw new Exception(bulkResponse.buildFailureMessage());
        }
        if (percolatorsProcessor != null) {
            percolatorsProcessor.keepDatabaseIDsFromBulkResponse(bulkResponse);
        }
        // Counts every item of the response, which, with no failures, is each request in the bulk.
        return bulkResponse.getItems().length;
    }
}
