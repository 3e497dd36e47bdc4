/*
 * Registers AbstractEventHandler instances as OSGi EventHandler services through a BundleContext,
 * each under one event topic and, in some helpers, an LDAP-style EVENT_FILTER built by
 * concatenating the caller's strings. Every helper passes through register, which keeps the
 * returned ServiceRegistration. unregisterAllEventHandler then passes each kept registration to
 * EventManager.unregisterEventHandler and empties the list. setBundleContext drops all current
 * registrations before switching context. While the context is null, registration only logs a
 * warning.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Collects the handler registrations of one owner so they can all be removed together.
 */
public class EventRegistration {

    private static final Logger LOGGER = LogManager.getLogger(EventRegistration.class);

    /**
     * Not final and may be null; register checks it on every call, and setBundleContext replaces
     * it.
     */
    private BundleContext bundleContext;
    /**
     * Holds every registration made through this instance, in registration order, until
     * unregisterAllEventHandler clears it. It is accessed only while holding
     * REGISTERED_EVENT_HANDLERS_LOCK.
     */
    private final List<ServiceRegistration<EventHandler>> registeredEventHandlers;
    /**
     * Static, so every EventRegistration instance synchronizes on this same monitor even though
     * each instance has its own list.
     */
    private static final Object REGISTERED_EVENT_HANDLERS_LOCK = new Object();


    /**
     * A null context is accepted here; handlers registered before a context is set are skipped,
     * not queued.
     */
    public EventRegistration(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        registeredEventHandlers = new ArrayList<>();
    }

    /**
     * Unregisters first so that registrations made through the previous context are removed rather
     * than left in the list next to new ones.
     */
    public void setBundleContext(final BundleContext bundleContext) {
        unregisterAllEventHandler();
        this.bundleContext = bundleContext;
    }

    public void unregisterAllEventHandler() {
        LOGGER.info("unregisterAllEventHandler");
        // Holding the lock for the whole loop keeps register from adding an entry while the list
        // is being walked and cleared.
        synchronized (REGISTERED_EVENT_HANDLERS_LOCK) {
            try {
                for (ServiceRegistration<EventHandler> eventHandlerServiceRegistration : registeredEventHandlers) {
                    // The per-entry try lets one failing unregistration be logged while the rest
                    // are still attempted.
                    try {
                        EventManager.unregisterEventHandler(eventHandlerServiceRegistration);
                    }
                    catch (Exception ex) {
                        LOGGER.error("Failed to unregister the event handler: " + eventHandlerServiceRegistration, ex);
                    }
                }
            }
            finally {
                // Runs in finally, so the list ends up empty even if the loop exits with an
                // exception, and a later call never retries old registrations.
                registeredEventHandlers.clear();
            }
        }
    }

    private void register(AbstractEventHandler eventHandler, Map<String, ?> properties) {
        // A missing context makes the call return without registering or tracking the handler, and
        // no exception reaches the caller.
        if (bundleContext == null) {
            LOGGER.warn("Failed to register the given EventHandler due to missing BundleContext. Maybe a unit test?");
            return;
        }
        synchronized (REGISTERED_EVENT_HANDLERS_LOCK) {
            // Registering inside the lock makes the service registration and its addition to the
            // list a single step with respect to unregisterAllEventHandler.
            registeredEventHandlers.add(bundleContext.registerService(EventHandler.class, eventHandler, mapToDictionary(properties)));
        }
    }

    /**
     * Null becomes a null Dictionary. Otherwise the map is copied into a Hashtable, which rejects
     * null keys and values, so a null property value fails here with NullPointerException.
     */
    private <K, V> Dictionary<K, V> mapToDictionary(Map<K, V> map) {
        if (map == null) {
            return null;
        }

        return new Hashtable<K, V>(map);
    }

    public void forEventTopic(final String eventTopic, AbstractEventHandler eventHandler) {
        // The topic goes in as a one-element array, the form every helper here uses except
        // forClientEvents.
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { eventTopic }));
    }

    public void forAllBpcEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/*" }));
    }

    /**
     * The filter requires moduleInstanceId=noinstance, so only module-level updates arrive. For
     * moduleId "abc" it reads "(&(moduleId=abc)(moduleInstanceId=noinstance))". The id is inserted
     * as is, so "*" would match any module.
     */
    public void forModuleUpdatedEvents(String moduleId, AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleUpdated" },
            EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(moduleInstanceId=noinstance))"
        ));
    }

    /**
     * Same topic and module-level restriction as the overload above, plus a settingName clause, so
     * only updates of that one setting are delivered.
     */
    public void forModuleUpdatedEvents(String moduleId, String settingName, AbstractSettingUpdatedEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleUpdated" },
            EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(moduleInstanceId=noinstance)(settingName=" + settingName + "))"
        ));
    }

    /**
     * The negated noinstance clause limits delivery to real module instances of the given
     * moduleInstanceType.
     */
    public void forModuleInstanceCreatedEvents(String moduleId, String instanceType, AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleInstanceCreated" },
            EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(!(moduleInstanceId=noinstance))(moduleInstanceType=" + instanceType + "))"
        ));
    }

    /**
     * Uses the same moduleUpdated topic as forModuleUpdatedEvents. Only the filter differs: here
     * instance events of a type, there module-level events.
     */
    public void forModuleInstanceUpdatedEvents(String moduleId, String instanceType, AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleUpdated" },
            EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(!(moduleInstanceId=noinstance))(moduleInstanceType=" + instanceType + "))"
        ));
    }

    /**
     * Same instance-type filter as the created and updated variants, on the moduleDeleted topic.
     */
    public void forModuleInstanceDeletedEvents(String moduleId, String instanceType, AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/Configuration/moduleDeleted" },
            EventConstants.EVENT_FILTER, "(&(moduleId=" + moduleId + ")(!(moduleInstanceId=noinstance))(moduleInstanceType=" + instanceType + "))"
        ));
    }

    /**
     * The "Any" variants register without a filter, so every module's event on the topic is
     * delivered.
     */
    public void forAnyBackendModuleLoadedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleLoaded" }));
    }

    public void forAnyBackendModuleUnloadedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleUnloaded" }));
    }

    public void forAnyBackendModuleReloadedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleReloaded" }));
    }

    /**
     * Matches the moduleId event property against the given string. LDAP filter syntax allows
     * wildcards here, for example "bpc*".
     */
    public void forBackendModuleLoadedEvents(String modulIdFilter, AbstractBackendModuleLoadedEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleLoaded" },
            EventConstants.EVENT_FILTER, "(moduleId=" + modulIdFilter + ")"
        ));
    }

    /**
     * Same moduleId filter as forBackendModuleLoadedEvents, but on its own topic, so these
     * handlers get separate events from the plain loaded ones.
     */
    public void forBackendModuleLoadedAndAutoCreateModuleInstancesDoneEvents(String modulIdFilter, AbstractBackendModuleLoadedAndAutoCreateModuleInstancesDoneEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleLoadedAndAutoCreateModuleInstancesDone" },
            EventConstants.EVENT_FILTER, "(moduleId=" + modulIdFilter + ")"
        ));
    }

    /**
     * This call and the reloaded variant below differ from the "Any" variants only by the moduleId
     * filter.
     */
    public void forBackendModuleUnloadedEvents(String modulIdFilter, AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleUnloaded" },
            EventConstants.EVENT_FILTER, "(moduleId=" + modulIdFilter + ")"));
    }

    public void forBackendModuleReloadedEvents(String modulIdFilter, AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backendModuleReloaded" },
            EventConstants.EVENT_FILTER, "(moduleId=" + modulIdFilter + ")"
        ));
    }

    public void forLicenseChangedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/licenseChanged" }));
    }

    public void forLicenseExpiredEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/licenseExpired" }));
    }

    public void forOpenSearchPluginEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/os-bpc-plugin" }));
    }

    public void forOpenSearchPluginWebsocketConnectedEvents(AbstractEventHandler eventHandler) {
        // The enum constant enters the filter through its toString() form, so a match depends on
        // the publisher setting WebsocketState to the same string.
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/os-bpc-plugin" },
            EventConstants.EVENT_FILTER, "(WebsocketState=" + OpenSearchBpcPluginManager.WebsocketState.CONNECTED + ")"
        ));
    }

    public void forOpenSearchPluginWebsocketDisconnectedEvents(AbstractEventHandler eventHandler) {
        // An OR filter, so both a normal disconnect and a disconnect due to an error reach the
        // handler.
        register(eventHandler, MapUtil.mapOf(
            EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/os-bpc-plugin" },
            EventConstants.EVENT_FILTER, "(|(WebsocketState=" + OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED
                + ")(WebsocketState=" + OpenSearchBpcPluginManager.WebsocketState.DISCONNECTED_DUE_TO_ERROR + "))"
        ));
    }

    /**
     * The only helper here typed to AbstractRestoreBackupStartEventHandler; the matching done
     * topic accepts any AbstractEventHandler.
     */
    public void forRestoreBackupStartEvents(AbstractRestoreBackupStartEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backup/restore/start" }));
    }

    public void forRestoreBackupDoneEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/backup/restore/done" }));
    }

    public void forForceLocalIdentityProviderEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/forceLocalIdentityProvider" }));
    }

    public void forMaintenanceModeConfigPropertyChangedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/maintenanceMode/configPropertyUpdated" }));
    }

    /**
     * Acknowledge requests need an AbstractMaintenanceModeAcknowledgeEventHandler, while the
     * acknowledged topic below takes any handler.
     */
    public void forMaintenanceModeAcknowledgeEvents(AbstractMaintenanceModeAcknowledgeEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/maintenanceMode/acknowledge" }));
    }

    public void forMaintenanceModeAcknowledgedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/maintenanceMode/acknowledged" }));
    }

    public void forNotificationAddedEvents(AbstractEventHandler eventHandler) {
        // These topics lie under de/solnotor/bpc/, so a forAllBpcEvents handler receives them too.
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/notification/notificationAdded" }));
    }

    public void forNotificationUpdatedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/notification/notificationUpdated" }));
    }

    public void forNotificationDeletedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/notification/notificationDeleted" }));
    }

    public void forUserSessionAddedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/auth/sessionAdded" }));
    }

    public void forUserSessionRemovedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/auth/sessionRemoved" }));
    }

    public void forServerModeChangedEvents(AbstractEventHandler eventHandler) {
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/serverModeChanged" }));
    }

    public void forServerUuidUpdatedEvents(AbstractEventHandler eventHandler) {
        // Listens on a configPropertyUpdated topic under serverUUID; the maintenance-mode property
        // topic uses the same suffix.
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, new String[] { "de/solnotor/bpc/core/serverUUID/configPropertyUpdated" }));
    }

    public void forClientEvents(AbstractEventHandler eventHandler, String clientEventName) {
        if (clientEventName == null) {
            clientEventName = "*";
        }
        // Passes the topic as a plain String rather than an array; EventAdmin accepts either form
        // for EVENT_TOPIC.
        register(eventHandler, MapUtil.mapOf(EventConstants.EVENT_TOPIC, "de/solnotor/bpc/client/" + clientEventName));
    }

}
