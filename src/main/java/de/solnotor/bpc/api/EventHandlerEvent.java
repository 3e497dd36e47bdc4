package de.solnotor.bpc.api;

import java.util.Map;

/**
 * Typed event data; {@link #asMap()} gives the properties of the OSGi event that carries it.
 */
public interface EventHandlerEvent {

    /**
     * The map becomes the carrying event's properties, so its keys are the property names.
     */
    Map<String, Object> asMap();
}
