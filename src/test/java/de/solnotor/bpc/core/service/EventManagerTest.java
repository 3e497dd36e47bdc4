/*
 * Tests event delivery through EventManager and EventRegistration. The first test fires
 * module-updated events that differ in module id, instance type and topic. It expects only the
 * matching ones at a module subscription and an instance subscription, and nothing after
 * unregistering. The second test links a SecondServer over the plugin websocket and checks that
 * client-event broadcasts travel both ways. The third writes a setting straight to the store,
 * broadcasts ModuleUpdated from the second server, and expects this server to reload the value and
 * notify the setting handler once. Each test unregisters its handlers in finally, so no subscriber
 * outlives it.
 */
package de.solnotor.bpc.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.BroadcastImpl;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationPersistenceHandler;
import de.solnotor.bpc.core.opensearch.PasswordEncryptorService;
import de.solnotor.bpc.core.opensearch.plugin.SecondServer;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

class EventManagerTest {

    /**
     * Topic of module update events; a sibling moduleDeleted topic is used once to check that
     * subscriptions filter by topic.
     */
    private static final String MODULE_UPDATED = "de/solnotor/bpc/core/Configuration/moduleUpdated";

    @Test
    void firedEventsReachOnlyTheMatchingSubscriptions() throws Exception {
        EventManager eventManager = TestProgram.service(EventManager.class);
        BlockingQueue<String> moduleEvents = new LinkedBlockingQueue<>();
        BlockingQueue<String> instanceEvents = new LinkedBlockingQueue<>();
        // Each handler pushes one event property into its own queue, so the test thread can wait
        // on it with a timeout.
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forModuleUpdatedEvents("tplugin", new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                moduleEvents.add((String) event.getProperty("settingName"));
            }
        });
        eventRegistration.forModuleInstanceUpdatedEvents("tplugin", "tplugin-type", new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                instanceEvents.add((String) event.getProperty("settingName"));
            }
        });
        try {
            // Events are delivered in the order they are fired, so the events not for a
            // subscription would come before the one that is.
            eventManager.fireEvent(MODULE_UPDATED, Map.of("moduleId", "tplugin-other", "moduleInstanceId", "noinstance", "settingName", "a"));
            // Right module, but instance type other-type, so the instance subscription must skip
            // it.
            eventManager.fireEvent(MODULE_UPDATED, Map.of("moduleId", "tplugin", "moduleInstanceId", "i1", "moduleInstanceType", "other-type", "settingName", "b"));
            // Matching ids under a different topic.
            eventManager.fireEvent("de/solnotor/bpc/core/Configuration/moduleDeleted", Map.of("moduleId", "tplugin", "moduleInstanceId", "noinstance", "settingName", "c"));
            // moduleInstanceId "noinstance" marks a module-level update, which the module
            // subscription is expected to take first.
            eventManager.fireEvent(MODULE_UPDATED, Map.of("moduleId", "tplugin", "moduleInstanceId", "noinstance", "settingName", "module"));
            eventManager.fireEvent(MODULE_UPDATED, Map.of("moduleId", "tplugin", "moduleInstanceId", "i1", "moduleInstanceType", "tplugin-type", "settingName", "instance"));
            assertEquals("module", moduleEvents.poll(30, TimeUnit.SECONDS));
            // The instance subscription's first event must be "instance", so it is expected to
            // ignore the module-level event fired before it.
            assertEquals("instance", instanceEvents.poll(30, TimeUnit.SECONDS));
            // The finally block calls this again, so the test relies on a second call not failing.
            eventRegistration.unregisterAllEventHandler();
            eventManager.fireEvent(MODULE_UPDATED, Map.of("moduleId", "tplugin", "moduleInstanceId", "noinstance", "settingName", "late"));
            // A null after 2 seconds also shows the module subscription skipped the earlier
            // "instance" event, which would otherwise still be queued.
            assertEquals(null, moduleEvents.poll(2, TimeUnit.SECONDS), "no events after unregistering");
        } finally {
            eventRegistration.unregisterAllEventHandler();
        }
    }

    @Test
    void broadcastsReachTheOtherServersAndTheirsReachThisOne() throws Exception {
        EventManager eventManager = TestProgram.service(EventManager.class);
        BlockingQueue<Object> clientEvents = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forClientEvents(new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                clientEvents.add(event.getProperty("data"));
            }
        }, "tplugin-reload");
        try (SecondServer second = SecondServer.connect("tplugin-broadcast-server")) {
            OpenSearchBpcPluginManager pluginManager = TestProgram.service(OpenSearchBpcPluginManager.class);
            // Broadcasting waits until this server's websocket to the plugin is CONNECTED, or the
            // message could not be relayed.
            SecondServer.until(() -> pluginManager.getWebsocketState() == OpenSearchBpcPluginManager.WebsocketState.CONNECTED);
            eventManager.broadcast().clientEvent("tplugin-reload", Map.of("from", "this server"));
            // The second server skips messages until one of type ClientEvent arrives; its data
            // wraps the event name and the payload.
            BroadcastWebsocketMessage received = second.next(BroadcastWebsocketMessage.class, message -> message.isType(BroadcastImpl.BroadcastType.ClientEvent.name()));
            assertEquals(Map.of("event", "tplugin-reload", "data", Map.of("from", "this server")), received.getData());

            // Sent to all except the sender, with a List payload so it cannot be confused with
            // this server's Map payload.
            second.send(new BroadcastToAllExceptSenderWebsocketMessage(new BroadcastWebsocketMessage(second.getServerUUID(), LocalDateTime.now(),
                    BroadcastImpl.BroadcastType.ClientEvent.name(), Map.of("event", "tplugin-reload", "data", List.of("from", "the other server")))));
            // The own broadcast does not come back to this server, so the first one is the other's.
            assertEquals(List.of("from", "the other server"), clientEvents.poll(30, TimeUnit.SECONDS));
        } finally {
            eventRegistration.unregisterAllEventHandler();
        }
    }

    /** Another server changed a module setting in the shared store and broadcasts it. */
    @Test
    void aModuleUpdateOfAnotherServerIsLoaded() throws Exception {
        // A handler of its own writes directly to the store, so this server learns of the change
        // only through the broadcast below.
        ModuleConfigurationPersistenceHandler store = new ModuleConfigurationPersistenceHandler(
                TestProgram.service(OpenSearchService.class), TestProgram.service(PasswordEncryptorService.class));
        Setting setting = new SimpleSettingImpl("set by the other server", "tpluginSetting", "text", "_core", "noinstance", "none");
        BlockingQueue<Object> updates = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forModuleUpdatedEvents("_core", "tpluginSetting", new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                updates.add(setting.getValue());
            }
        });
        try (SecondServer second = SecondServer.connect("tplugin-module-server")) {
            store.saveSetting(setting);
            // The broadcast carries only the module id, so the new value has to be read back from
            // the store.
            second.send(new BroadcastToAllExceptSenderWebsocketMessage(new BroadcastWebsocketMessage(second.getServerUUID(), LocalDateTime.now(),
                    BroadcastImpl.BroadcastType.ModuleUpdated.name(), Map.of("moduleId", "_core"))));
            assertEquals("set by the other server", updates.poll(30, TimeUnit.SECONDS));
            Setting loaded = TestProgram.service(ModuleManager.class).getModuleById("_core").getConfiguration().getSetting("tpluginSetting");
            assertEquals("set by the other server", loaded.getValue());
            // Exactly one update is expected; a second delivery would show the handler fired
            // twice.
            assertTrue(updates.isEmpty());
        } finally {
            eventRegistration.unregisterAllEventHandler();
            ModuleConfiguration current = TestProgram.service(ModuleManager.class).getModuleById("_core").getConfiguration();
            // If the reload put the setting into the live configuration it is removed there;
            // otherwise it is deleted from the store directly, so a failed run leaves no setting
            // behind.
            if (current.getSetting("tpluginSetting") != null) {
                current.removeSetting(current.getSetting("tpluginSetting"));
            } else {
                store.deleteSetting(setting);
            }
        }
    }
}
