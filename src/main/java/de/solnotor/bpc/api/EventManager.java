package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.Broadcast;

import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

/**
 * Fires BPC events through the OSGi EventAdmin and creates broadcasts to the other servers.
 */
public interface EventManager {

    void fireEvent(String topic, EventHandlerEvent eventHandlerEvent);

    void fireEvent(String topic, Map<String, ?> properties);

    void fireEvent(String topic, Dictionary<String, ?> properties);

    /**
     * Fires an event that carries just this one property.
     */
    void fireEvent(String topic, String propertyName, Object propertyValue);

    /**
     * Tells that the given handler of the module has processed a maintenance mode change.
     */
    void fireMaintenanceModeAcknowledgedEvent(String moduleId, String handler);

    Broadcast broadcast() throws ServiceNotFoundException;

    /**
     * Unregisters an event handler registered by {@link EventRegistration}.
     */
    static void unregisterEventHandler(ServiceRegistration<EventHandler> eventHandlerServiceRegistration) {
        // A null registration is ignored, so callers can pass a handler that never got registered.
        if (eventHandlerServiceRegistration != null) {
            eventHandlerServiceRegistration.unregister();
        }
    }
}
