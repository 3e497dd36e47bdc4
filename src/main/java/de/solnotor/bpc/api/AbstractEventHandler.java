package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base of the BPC event handlers that {@link EventRegistration} registers for event topics.
 * An event is processed when {@link #canProcessEvent(Event)} accepts it; a failure while
 * processing is logged and not passed on to the EventAdmin.
 */
public abstract class AbstractEventHandler implements EventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractEventHandler.class);

    @Override
    public void handleEvent(Event event) {
        // Exceptions thrown by canProcessEvent are caught as well. Only Exception is caught, so an
        // Error still reaches the EventAdmin.
        try {
            if (canProcessEvent(event)) {
                processEvent(event);
            }
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to process an event of the topic '{}'.", getClass().getName(), event.getTopic(), ex);
        }
    }

    /**
     * @return whether the event is processed; all events of the registered topics by default
     */
    protected boolean canProcessEvent(Event event) {
        return true;
    }

    protected abstract void processEvent(Event event);
}
