package de.solnotor.bpc.opensearch.plugin.websocket;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * A message exchanged with the OpenSearch BPC plugin over its websocket. On the wire it is a JSON
 * object of the message's fields plus the field "type" holding the simple class name, e.g.
 * {"type":"IndexDeletedWebsocketMessage","indexName":"..."}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public abstract class WebsocketMessage {

    /**
     * @return this message as the JSON text to send
     */
    public String getMessageToSend() throws WebsocketMessageException {
        try {
            // This uses the factory's mapper, so the written "type" names and settings match the
            // ones used for reading. Reading that field also initializes the factory, which
            // registers the subtypes first.
            return WebsocketMessageFactory.OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            // The failure is wrapped in the checked exception, naming the concrete message class.
            throw new WebsocketMessageException("Failed to write the " + getClass().getSimpleName() + " as JSON.", ex);
        }
    }
}
