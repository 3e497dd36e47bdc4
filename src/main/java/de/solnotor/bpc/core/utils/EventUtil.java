/*
 * Turns an OSGi event into a JSON string with Jackson. It borrows an ObjectMapper from the shared
 * pool for the single write and hands it back afterwards.
 */
package de.solnotor.bpc.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.util.ObjectMapperPool;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;

public final class EventUtil {

    private EventUtil() {
    }

    /**
     * @return the event as JSON: {"topic": "...", "properties": {...}}, where the properties
     *         are all event properties except the topic itself
     */
    public static String eventAsJsonString(Event event) throws JsonProcessingException {
        // The topic is left out of the properties because it is written once as its own top-level
        // field.
        Map<String, Object> properties = new LinkedHashMap<>();
        for (String name : event.getPropertyNames()) {
            if (!EventConstants.EVENT_TOPIC.equals(name)) {
                properties.put(name, event.getProperty(name));
            }
        }
        // Insertion order makes "topic" come before "properties" in the output.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("topic", event.getTopic());
        json.put("properties", properties);

        ObjectMapper objectMapper = ObjectMapperPool.getInstance().take();
        try {
            return objectMapper.writeValueAsString(json);
        } finally {
            ObjectMapperPool.getInstance().restore(objectMapper);
        }
    }
}
