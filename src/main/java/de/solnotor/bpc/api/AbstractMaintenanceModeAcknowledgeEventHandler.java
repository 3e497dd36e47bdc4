/*
 * Reads the new maintenance flag from the event, lets the subclass react to it, then fires an
 * acknowledgement through the EventManager service found by a short-lived tracker. The
 * acknowledgement is sent only after processNewMaintenanceMode returns. An exception from that
 * hook skips the acknowledgement and is logged by the base handler.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.util.BoolUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Handles the "maintenanceMode/acknowledge" events: the new maintenance mode (event property
 * "enabled") is processed, then acknowledged with a "maintenanceMode/acknowledged" event naming
 * the module and this handler.
 */
public abstract class AbstractMaintenanceModeAcknowledgeEventHandler extends AbstractEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractMaintenanceModeAcknowledgeEventHandler.class);

    private final BundleContext bundleContext;
    private final String moduleId;

    protected AbstractMaintenanceModeAcknowledgeEventHandler(BundleContext bundleContext, String moduleId) {
        this.bundleContext = bundleContext;
        this.moduleId = moduleId;
    }

    @Override
    protected void processEvent(Event event) {
        boolean enabled = BoolUtil.getBoolean(event.getProperty("enabled"), Boolean.FALSE);
        processNewMaintenanceMode(enabled);

        // The tracker is opened for each event and closed by try-with-resources, so no service
        // reference outlives the call. A missing EventManager only logs an error, leaving the mode
        // change processed but unacknowledged.
        try (BpcServicesTracker<EventManager> eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class)) {
            eventManagerTracker.getService().fireMaintenanceModeAcknowledgedEvent(moduleId, getClass().getName());
        } catch (ServiceNotFoundException ex) {
            LOGGER.error("{}: Failed to acknowledge the maintenance mode (enabled={}) of the module '{}'.", getClass().getName(), enabled, moduleId, ex);
        }
    }

    public abstract void processNewMaintenanceMode(boolean enabled);
}
