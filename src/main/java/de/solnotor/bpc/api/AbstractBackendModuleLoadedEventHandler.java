/*
 * Pulls the loaded module out of each incoming event and hands it to the subclass hook. When the
 * property is missing or of another type, it logs a warning and drops the event.
 */
package de.solnotor.bpc.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.event.Event;

/**
 * Handles the "backendModuleLoaded" events; the loaded module comes from the event property
 * "module".
 */
public abstract class AbstractBackendModuleLoadedEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractBackendModuleLoadedEventHandler.class);

    @Override
    protected void processEvent(Event event) {
        Object module = event.getProperty("module");
        // The instanceof test also rejects null, so an event without the property reaches the
        // warning branch and the hook is never called with null.
        if (module instanceof Module) {
            processLoadedModule((Module) module);
        } else {
            LOGGER.warn("{}: The event has no module (moduleId={}).", getClass().getName(), event.getProperty("moduleId"));
        }
    }

    public abstract void processLoadedModule(Module module);
}
