package de.solnotor.bpc.core.replicator.consistency;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.replicator.DatabaseProduct;
import de.solnotor.bpc.core.replicator.DbQueryBuilder;
import de.solnotor.bpc.core.replicator.OpenSearchRecordID;
import de.solnotor.bpc.core.replicator.ReplicationJobSettings;
import de.solnotor.bpc.core.replicator.ReplicationSource;
import de.solnotor.bpc.core.replicator.ReplicationTarget;
import de.solnotor.bpc.util.MapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.get.MultiGetItemResponse;
import org.opensearch.action.get.MultiGetRequest;
import org.opensearch.action.get.MultiGetResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.search.fetch.subphase.FetchSourceContext;

/**
 * Checks that every source record the job should have replicated has its document in the target
 * index: the records whose last update lies after the configured start date and before now minus
 * the configured adjustment and 15 more minutes (the margin the job leaves for late commits). The
 * record ids are looked up in blocks of the job's block size.
 */
public class ConsistencyCheckTask {

    private static final Logger LOGGER = LogManager.getLogger(ConsistencyCheckTask.class);

    private final String replicationJobId;
    private final ReplicationJobSettings settings;
    private final ReplicationSource source;
    private final ReplicationTarget target;
    private final DataSource dataSource;
    private final OpenSearchService oss;

    public ConsistencyCheckTask(String replicationJobId, ReplicationJobSettings settings, ReplicationSource source, ReplicationTarget target,
            DataSource dataSource, OpenSearchService oss) {
        this.replicationJobId = replicationJobId;
        this.settings = settings;
        this.source = source;
        this.target = target;
        this.dataSource = dataSource;
        this.oss = oss;
    }

    public ConsistencyCheckResult process() throws SQLException, OpenSearchRelatedException {
        Timestamp fromDate = new Timestamp(this.settings.getReplicationStartDateAsDate().getTime());
        Timestamp toDate = new Timestamp(System.currentTimeMillis()
                - TimeUnit.SECONDS.toMillis(this.settings.getAdjustUpperDateLimitInSeconds()) - TimeUnit.MINUTES.toMillis(15));
        ConsistencyCheckResult result = new ConsistencyCheckResult(fromDate, toDate);
        LOGGER.info("{}: Consistency check of the records from {} to {}", this.replicationJobId, fromDate, toDate);

        try (Connection connection = this.dataSource.getConnection()) {
            String query = new DbQueryBuilder(DatabaseProduct.getIdentifier(connection))
                    .withCommonTableExpressionQuery(this.source.getTable(), this.source.getCommonTableExpressionQuery())
                    .withQuery("SELECT * FROM $TABLE WHERE $LASTUPDATE_COLUMN > ? AND $LASTUPDATE_COLUMN <= ?")
                    .withPlaceHolders(MapUtil.mapOf("$TABLE", this.source.getTable(), "$LASTUPDATE_COLUMN", this.source.getLastUpdateColumn()))
                    .build();
            // Some drivers stream the rows with a fetch size only outside auto commit.
            connection.setAutoCommit(false);
            try (PreparedStatement preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                Calendar calendar = this.source.getLastUpdateColumnTimeZoneCalendar();
                if (calendar != null) {
                    preparedStatement.setTimestamp(1, fromDate, calendar);
                    preparedStatement.setTimestamp(2, toDate, calendar);
                } else {
                    preparedStatement.setTimestamp(1, fromDate);
                    preparedStatement.setTimestamp(2, toDate);
                }
                preparedStatement.setFetchSize(this.settings.getBlockSize());
                if (this.source.getQueryTimeoutInSeconds() >= 0) {
                    preparedStatement.setQueryTimeout(this.source.getQueryTimeoutInSeconds());
                }
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    List<String> recordIds = new ArrayList<>();
                    while (rs.next()) {
                        if (!this.settings.isRecordToReplicate(rs)) {
                            continue;
                        }
                        recordIds.add(OpenSearchRecordID.create(rs, this.source.getIdColumns()));
                        if (recordIds.size() == this.settings.getBlockSize()) {
                            checkDocumentsExist(recordIds, result);
                            recordIds.clear();
                        }
                    }
                    if (!recordIds.isEmpty()) {
                        checkDocumentsExist(recordIds, result);
                    }
                }
            } finally {
                connection.rollback();
            }
        }
        LOGGER.info("{}: Consistency check result: {}", this.replicationJobId, result);
        return result;
    }

    private void checkDocumentsExist(List<String> recordIds, ConsistencyCheckResult result) throws OpenSearchRelatedException {
        MultiGetRequest request = new MultiGetRequest();
        for (String recordId : recordIds) {
            request.add(new MultiGetRequest.Item(this.target.getIndex(), recordId).fetchSourceContext(FetchSourceContext.DO_NOT_FETCH_SOURCE));
        }
        MultiGetResponse response = this.oss.mget(request, RequestOptions.DEFAULT);
        result.addSourceRecords(recordIds.size());
        for (MultiGetItemResponse item : response.getResponses()) {
            if (item.isFailed() || !item.getResponse().isExists()) {
                result.addMissingRecordId(item.getId());
            }
        }
    }
}
