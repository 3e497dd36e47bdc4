/*
 * Reads websocket messages of the OpenSearch BPC plugin from JSON text into the concrete
 * WebsocketMessage subclass that the "type" field names. A single ObjectMapper, built once when
 * the class loads, serves both directions: create reads with it and
 * WebsocketMessage.getMessageToSend writes with it. Touching either one first therefore loads this
 * class and runs the subtype registration before any message is read or written. The registration
 * list is the whole set of readable messages. A class left out of it is read as null, the same as
 * an unknown type.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupSnapshotCreatedInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.WebsocketMessageForFrontendSession;
import de.solnotor.bpc.util.ObjectMapperPool;

import java.io.IOException;

/**
 * Turns a received JSON text into the message class named by its "type" field.
 */
public final class WebsocketMessageFactory {

    /**
     * Writes and reads all websocket messages; it knows every message class by its simple name.
     */
    static final ObjectMapper OBJECT_MAPPER = ObjectMapperPool.createCustomizedObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE);

    static {
        // Registers each message class under a name. With JsonTypeInfo.Id.NAME on
        // WebsocketMessage, Jackson by default uses the unqualified class name, so
        // {"type":"ServerStateInfoWebsocketMessage",...} reads as a
        // ServerStateInfoWebsocketMessage. Renaming a class here changes its wire name, and the
        // other end of the websocket must use the same name. Because this runs in the static
        // initializer, it finishes before create or getMessageToSend can use the mapper.
        OBJECT_MAPPER.registerSubtypes(
                BackupJobDeleteWebsocketMessage.class,
                BackupJobInfosRequestWebsocketMessage.class,
                BackupJobInfosResponseWebsocketMessage.class,
                BackupJobScheduleWebsocketMessage.class,
                BackupJobStartWebsocketMessage.class,
                BackupSnapshotCreatedInfoWebsocketMessage.class,
                BroadcastToAllExceptSenderWebsocketMessage.class,
                BroadcastToAllWebsocketMessage.class,
                BroadcastToWebsocketMessage.class,
                BroadcastWebsocketMessage.class,
                ClearLookupJoinCachesOfReplicationJobsWebsocketMessage.class,
                IndexCreatedWebsocketMessage.class,
                IndexDeletedWebsocketMessage.class,
                IndexOperationWebsocketMessage.class,
                RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage.class,
                RefreshLookupJoinsOfReplicationJobWebsocketMessage.class,
                ReplicationJobForcedStartAcknowledgementWebsocketMessage.class,
                ReplicationJobForcedStartWebsocketMessage.class,
                ReplicationJobRestartAcknowledgementWebsocketMessage.class,
                ReplicationJobRestartWebsocketMessage.class,
                ReplicationJobStartAcknowledgementWebsocketMessage.class,
                ReplicationJobStartActionWebsocketMessage.class,
                ReplicationJobStatsRequestWebsocketMessage.class,
                ReplicationJobStatsResponseWebsocketMessage.class,
                ReplicationJobStopAcknowledgementWebsocketMessage.class,
                ReplicationJobStopActionWebsocketMessage.class,
                ServerLoadedModulesWebsocketMessage.class,
                ServerStateInfoWebsocketMessage.class,
                SetAsMasterServerWebsocketMessage.class,
                TailsyncManualStartAcknowledgementWebsocketMessage.class,
                TailsyncManualStartWebsocketMessage.class,
                WebsocketMessageForFrontendSession.class);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private WebsocketMessageFactory() {
    }

    /**
     * @return the message, or null if it has no "type" or its "type" names no known message class
     * @throws WebsocketMessageException if the text is not a JSON object or has fields its message class lacks
     */
    public static WebsocketMessage create(String json) throws WebsocketMessageException {
        // Reading as the abstract base type makes Jackson take the "type" property first and pick
        // the registered subclass whose name matches. Every other field is then bound to that
        // subclass's fields.
        try {
            // With FAIL_ON_INVALID_SUBTYPE disabled, a "type" naming no registered class gives
            // null here instead of an exception, so callers must check the result for null. For
            // example, {"type":"IndexDeletedWebsocketMessage","indexName":"x"} returns an
            // IndexDeletedWebsocketMessage, while {"type":"Unknown"} returns null.
            return OBJECT_MAPPER.readValue(json, WebsocketMessage.class);
        } catch (IOException ex) {
            // Catching IOException also covers Jackson's parse and mapping errors, since
            // JsonProcessingException extends it. Truncated text such as "{" ends here. The whole
            // received text goes into the message and the original exception is kept as the cause.
            throw new WebsocketMessageException("Failed to read the websocket message: " + json, ex);
        }
    }
}
