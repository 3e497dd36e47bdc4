/*
 * Publishes OSGi events through the EventAdmin service that a BpcServicesTracker finds, and
 * creates broadcast objects tied to this server's UUID. The EventHandlerEvent and single-property
 * fireEvent variants build a Map and delegate to the Map overload. The Map and Dictionary
 * overloads call postEvent directly. A missing EventAdmin is logged as a warning and not rethrown,
 * so firing never passes ServiceNotFoundException to callers. The tracker is created in the
 * constructor, and shutdownService hands this instance to BpcServicesTracker.stopAll.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.EventHandlerEvent;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.opensearch.Broadcast;
import de.solnotor.bpc.core.opensearch.BroadcastImpl;
import de.solnotor.bpc.util.MapUtil;

import java.util.Dictionary;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class EventManagerImpl implements EventManager, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(EventManagerImpl.class);

    private final BundleContext bundleContext;
    private final BpcServicesTracker<EventAdmin> eventAdminTracker;
    /**
     * Not final, so setServerUUID can replace it after construction; broadcast() passes on
     * whatever value is current when it is called.
     */
    private String serverUUID;

    public EventManagerImpl(BundleContext bundleContext, String serverUUID) {
        LOGGER.info("EventManagerImpl bundleContext=..., serverUUID={}", serverUUID);
        this.bundleContext = bundleContext;
        this.serverUUID = serverUUID;
        eventAdminTracker = new BpcServicesTracker<>(bundleContext, EventAdmin.class);
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    public void setServerUUID(String serverUUID) {
        this.serverUUID = serverUUID;
    }
    public String getServerUUID() {
        return serverUUID;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void fireEvent(String topic, EventHandlerEvent eventHandlerEvent) {
        LOGGER.debug("fireEvent topic={}, eventHandlerEvent={}", topic, eventHandlerEvent);
        // A null EventHandlerEvent becomes null properties instead of being dereferenced.
        fireEvent(topic, eventHandlerEvent != null ? eventHandlerEvent.asMap() : null);
    }

    @Override
    public void fireEvent(String topic, Map<String, ?> properties) {
        LOGGER.info("fireEvent topic={}, properties=...", topic);
        try {
            // postEvent hands the event to EventAdmin for asynchronous delivery. Only
            // ServiceNotFoundException is caught, so any other exception, such as one from the
            // Event constructor, still reaches the caller.
            eventAdminTracker.getService().postEvent(new Event(topic, properties));
        }
        catch (ServiceNotFoundException ex) {
            LOGGER.warn("No EventAdmin to fire an event!!!");
        }
    }

    @Override
    public void fireEvent(String topic, Dictionary<String, ?> properties) {
        LOGGER.info("fireEvent topic={}, properties=...", topic);
        try {
            eventAdminTracker.getService().postEvent(new Event(topic, properties));
        }
        catch (ServiceNotFoundException ex) {
            LOGGER.warn("No EventAdmin to fire an event!!!");
        }
    }

    @Override
    public void fireEvent(String topic, String propertyName, Object propertyValue) {
        LOGGER.info("fireEvent topic={}, propertyName={}, propertyValue=...", topic, propertyName);
        // Wraps the single name and value in a map so this overload follows the same path as the
        // Map variant.
        fireEvent(topic, MapUtil.mapOf(propertyName, propertyValue));
    }

    @Override
    public void fireMaintenanceModeAcknowledgedEvent(String moduleId, String handler) {
        LOGGER.info("fireMaintenanceModeAcknowledgedEvent moduleId={}, handler={}", moduleId, handler);
        // Uses a fixed topic, and subscribers read the keys moduleId and handler from the event
        // properties.
        fireEvent("de/solnotor/bpc/core/maintenanceMode/acknowledged", MapUtil.mapOf("moduleId", moduleId, "handler", handler));
    }

    @Override
    public Broadcast broadcast() throws ServiceNotFoundException {
        // A new BroadcastImpl is built on every call from this manager and the server UUID current
        // at that moment.
        return new BroadcastImpl(this, serverUUID);
    }
}
