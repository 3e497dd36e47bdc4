/*
 * Takes the reloaded module from each event and passes it to processReloadedModule. Any other
 * property value ends in a logged warning instead of an exception.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Handles the "backendModuleReloaded" events; the reloaded module comes from the event property
 * "module".
 */
public abstract class AbstractBackendModuleReloadedEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractBackendModuleReloadedEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        Object module = event.getProperty("module");
        if (module instanceof Module) {
            processReloadedModule((Module) module);
        } else {
            // Only the moduleId property is logged, since there is no module object to describe.
            // Nothing is thrown, so the base handler's error logging is not triggered for such
            // events.
            LOGGER.warn("{}: The event has no module (moduleId={}).", getClass().getName(), event.getProperty("moduleId"));
        }
    }

    public abstract void processReloadedModule(Module module);
}
