/*
 * Each public method turns one kind of change into a BroadcastType and a small map of data keys
 * and hands them to send. send wraps them with this server's UUID and the current time and fires
 * them as the "msg" property of an event on the local event manager. The type travels as its
 * constant name, so renaming a constant changes the text receivers match on.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.opensearch.Broadcast;
import de.solnotor.bpc.core.service.EventManagerImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.MapUtil;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a BroadcastWebsocketMessage to all other servers: it is handed by the event
 * "de/solnotor/os-bpc-plugin-send-broadcast-message" to the OpenSearchBpcPluginListener, which
 * sends it over the websocket of the OpenSearch BPC plugin. The receiving servers handle it by
 * its broadcast type and data keys (ModuleManagerImpl.handleOpenSearchBpcPluginBroadcastWebsocketMessage,
 * the listener for client events).
 */
public class BroadcastImpl implements Broadcast {

    private static final Logger LOGGER = LogManager.getLogger(BroadcastImpl.class);

    /**
     * Sent as name(), e.g. "ModuleInstanceDeleted"; the constant names are part of the message
     * format.
     */
    public enum BroadcastType {
        ModuleUpdated,
        ModuleInstanceCreated,
        ModuleInstanceUpdated,
        ModuleInstanceDeleted,
        ClientEvent
    }

    private final EventManagerImpl eventManager;
    /**
     * Put into every message as its sender.
     */
    private final String serverUUID;

    public BroadcastImpl(EventManagerImpl eventManager, String serverUUID) {
        this.eventManager = eventManager;
        this.serverUUID = serverUUID;
    }

    @Override
    public void moduleUpdated(String moduleId) {
        send(BroadcastType.ModuleUpdated, MapUtil.mapOf("moduleId", moduleId));
    }

    @Override
    public void moduleInstanceCreated(String moduleId, String moduleInstanceId, String moduleInstanceType) {
        // Created and updated carry the same three keys; deleted carries no moduleInstanceType.
        send(BroadcastType.ModuleInstanceCreated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId, "moduleInstanceType", moduleInstanceType));
    }

    @Override
    public void moduleInstanceUpdated(String moduleId, String moduleInstanceId, String moduleInstanceType) {
        send(BroadcastType.ModuleInstanceUpdated, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId, "moduleInstanceType", moduleInstanceType));
    }

    @Override
    public void moduleInstanceDeleted(String moduleId, String moduleInstanceId) {
        send(BroadcastType.ModuleInstanceDeleted, MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
    }

    @Override
    public void clientEvent(String event, Object data) {
        // data is put into the map as it is, whatever its type.
        send(BroadcastType.ClientEvent, MapUtil.mapOf("event", event, "data", data));
    }

    private void send(BroadcastType broadcastType, Map<String, Object> data) {
        LOGGER.info("send broadcastType={}, data={}", broadcastType, data);
        // LocalDateTime.now() is this server's local time, with no zone.
        BroadcastWebsocketMessage broadcastWebsocketMessage = new BroadcastWebsocketMessage(serverUUID, LocalDateTime.now(), broadcastType.name(), data);
        eventManager.fireEvent("de/solnotor/os-bpc-plugin-send-broadcast-message", "msg", broadcastWebsocketMessage);
    }
}
