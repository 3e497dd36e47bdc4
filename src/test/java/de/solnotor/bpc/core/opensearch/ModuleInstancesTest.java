/*
 * Tests how the module manager keeps module instances in step across a cluster and how it
 * dispatches connection tests and setting validation. The first test stores settings in OpenSearch
 * as another server would. A SecondServer peer then sends creation, update and deletion broadcasts
 * over the websocket, and the test waits until this server's backend connections module follows,
 * while an event handler collects the per-setting update events. The second test registers two
 * connection testers and checks that only the one whose canTest accepts the identity provider
 * instance gets to run, that its exception reaches the caller, and that removing both brings back
 * the no-tester failure. It ends by expecting a ValidationException for an unknown identity
 * provider setting.
 */
package de.solnotor.bpc.core.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.NoSuitableConnectionTesterFoundException;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.opensearch.plugin.SecondServer;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.opensearch.action.get.GetRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.service.event.Event;

class ModuleInstancesTest {

    private static final String MODULE_ID = BackendConnectionsModule.MODULE_ID;
    private static final String TYPE = "tmodule";
    /**
     * Instance ID used both for the stored settings and in every broadcast.
     */
    private static final String ID = "tmodule-peer";

    /**
     * Another server of the cluster stores the settings of an instance and broadcasts its
     * creation, update and deletion; this server follows.
     */
    @Test
    void instancesFollowTheBroadcastsOfAnotherServer() throws Exception {
        // Cast to the implementation for its persistence methods used by store.
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        BackendConnectionsModule module = moduleManager.getModuleByClass(BackendConnectionsModule.class);
        // Filled on the event thread; timed polls read it on the test thread.
        BlockingQueue<Event> updates = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        // Only instance-update events of this module and instance type reach the handler.
        eventRegistration.forModuleInstanceUpdatedEvents(MODULE_ID, TYPE, new AbstractEventHandler() {
            @Override
            protected void processEvent(Event event) {
                updates.add(event);
            }
        });
        // Try-with-resources closes the peer connection even if an assertion fails.
        try (SecondServer peer = SecondServer.connect("tmodule-peer-server")) {
            // Writes the settings without any broadcast from this server; only the peer's
            // broadcast below makes this server act.
            store(moduleManager, module, "http://127.0.0.1/one");
            OpenSearchService oss = TestProgram.service(OpenSearchService.class);
            // Reads the raw stored document, whose ID is moduleId_instanceId_name in the
            // bpc-configuration index.
            Object storedPassword = oss.get(new GetRequest("bpc-configuration", MODULE_ID + "_" + ID + "_password"), RequestOptions.DEFAULT)
                    .getSourceAsMap().get("value");
            // The password is not stored as entered, yet the module manager hands back the entered
            // value.
            assertNotEquals("secret", storedPassword);
            assertEquals("secret", moduleManager.readModuleSettings(MODULE_ID, ID).get("password").getValue());

            // A creation broadcast for an instance without stored settings creates nothing.
            broadcast(peer, "ModuleInstanceCreated", Map.of("moduleId", MODULE_ID, "moduleInstanceId", "tmodule-ghost", "moduleInstanceType", TYPE));
            broadcast(peer, "ModuleInstanceCreated", Map.of("moduleId", MODULE_ID, "moduleInstanceId", ID, "moduleInstanceType", TYPE));
            // Broadcasts are handled on another thread, so the test waits for the instance instead
            // of asserting at once.
            SecondServer.until(() -> module.getModuleInstance(ID) != null);
            ModuleInstance instance = module.getModuleInstance(ID);
            assertEquals(TYPE, instance.getInstanceType());
            // The instance's configuration holds the password as entered, not in stored form.
            assertEquals("secret", instance.getConfiguration().getSettingValue("password").asString());
            Map<String, Object> announced = new HashMap<>();
            // Creating an instance with two settings gives two update events, one per setting.
            // Each event is keyed by its setting name and holds the setting as the first element
            // of its setting list; a poll timeout yields null and fails with a
            // NullPointerException.
            for (int i = 0; i < 2; i++) {
                Event event = updates.poll(30, TimeUnit.SECONDS);
                announced.put((String) event.getProperty("settingName"), ((List<?>) event.getProperty("setting")).get(0));
            }
            assertEquals("http://127.0.0.1/one", ((Setting) announced.get("url")).getValue());
            // The announced password setting carries the stored form, not the entered value.
            assertNotEquals("secret", ((Setting) announced.get("password")).getValue());
            assertNull(module.getModuleInstance("tmodule-ghost"));

            // Only the URL changes; the password is stored again with the same value.
            store(moduleManager, module, "http://127.0.0.1/two");
            broadcast(peer, "ModuleInstanceUpdated", Map.of("moduleId", MODULE_ID, "moduleInstanceId", ID, "moduleInstanceType", TYPE));
            // Waits until the instance configuration shows the second URL.
            SecondServer.until(() -> "http://127.0.0.1/two".equals(module.getModuleInstance(ID).getConfiguration().getSettingValue("url").asString()));
            assertEquals("url", updates.poll(30, TimeUnit.SECONDS).getProperty("settingName"));
            // A two-second wait with no event shows the unchanged password was not announced
            // again.
            assertNull(updates.poll(2, TimeUnit.SECONDS), "only the changed setting is announced");

            // Stored settings are deleted before the broadcast, as the deleting server would have
            // done.
            moduleManager.deleteModuleInstance(MODULE_ID, ID);
            broadcast(peer, "ModuleInstanceDeleted", Map.of("moduleId", MODULE_ID, "moduleInstanceId", ID));
            SecondServer.until(() -> module.getModuleInstance(ID) == null);
            // The instance ID is gone from the stored instance IDs as well as from the module.
            assertFalse(moduleManager.readModuleInstanceIDs(MODULE_ID, null).contains(ID));
        } finally {
            // Runs even on failure, so the handler and the stored settings do not outlive the
            // test.
            eventRegistration.unregisterAllEventHandler();
            moduleManager.deleteModuleInstance(MODULE_ID, ID);
        }
    }

    @Test
    void connectionTestsAndValidationOfInstanceSettings() throws Exception {
        ModuleManager moduleManager = TestProgram.service(ModuleManager.class);
        // The identity provider instance the program provides, used as the subject of connection
        // tests and validation.
        ModuleInstance identityProvider = moduleManager.getModuleByClass(BackendConnectionsModule.class)
                .getModuleInstanceById(BackendConnectionsModule.IDENTITY_PROVIDER_INSTANCE_ID);
        // Before these testers are added, no registered tester accepts this instance.
        assertThrows(NoSuitableConnectionTesterFoundException.class, () -> moduleManager.performConnectionTest(identityProvider, Map.of()));

        // Declines every instance, and fails the test if it is asked to run anyway.
        ConnectionTester otherTester = new ConnectionTester() {
            @Override
            public boolean canTest(ModuleInstance moduleInstance) {
                return false;
            }

            @Override
            public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) {
                fail("asked to test an instance it cannot test");
            }
        };
        ConnectionTester identityProviderTester = new ConnectionTester() {
            @Override
            public boolean canTest(ModuleInstance moduleInstance) {
                // Accepts an instance by its identity provider type name.
                return IdentityProviderInstanceType.NAME.equals(moduleInstance.getInstanceType());
            }

            @Override
            public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws ConnectionTestException {
                // The message holds a placeholder and the value map fills it; the caller is
                // expected to see the URL in the message.
                throw new ConnectionTestException("Cannot reach ${url}", Map.of("url", testData.get("url")));
            }
        };
        // Both are removed in the finally block, so later tests do not meet them.
        moduleManager.setConnectionTester(otherTester);
        moduleManager.setConnectionTester(identityProviderTester);
        try {
            ConnectionTestException failure = assertThrows(ConnectionTestException.class,
                    () -> moduleManager.performConnectionTest(identityProvider, Map.of("url", "http://127.0.0.1:1")));
            assertTrue(failure.getMessage().contains("http://127.0.0.1:1"), failure.getMessage());
        } finally {
            moduleManager.removeConnectionTester(otherTester);
            moduleManager.removeConnectionTester(identityProviderTester);
        }
        // Once both testers are removed, the instance again has no suitable tester.
        assertThrows(NoSuitableConnectionTesterFoundException.class, () -> moduleManager.performConnectionTest(identityProvider, Map.of()));

        // The validators the program registers check instance settings before they are stored.
        Setting unknownProvider = new SimpleSettingImpl("nope", "identityProvider", "text", MODULE_ID,
                BackendConnectionsModule.IDENTITY_PROVIDER_INSTANCE_ID, IdentityProviderInstanceType.NAME);
        // The instance's current settings are passed together with one setting that names an
        // identity provider that does not exist; a validator the program registers rejects it
        // before anything is stored.
        assertThrows(ValidationException.class, () -> moduleManager.validateModuleInstanceSettings(MODULE_ID,
                BackendConnectionsModule.IDENTITY_PROVIDER_INSTANCE_ID, IdentityProviderInstanceType.NAME,
                List.copyOf(identityProvider.getConfiguration().getSettings().values()), List.of(unknownProvider)));
    }

    /** Stores the instance settings as the server creating or changing the instance does. */
    private static void store(ModuleManagerImpl moduleManager, BackendConnectionsModule module, String url) throws Exception {
        // Keyed by setting name; only these two settings are written.
        Map<String, Setting> settings = new HashMap<>();
        settings.put("url", new SimpleSettingImpl(url, "url", "text", MODULE_ID, ID, TYPE));
        settings.put("password", new SimpleSettingImpl("secret", "password", "password", MODULE_ID, ID, TYPE));
        // Persists the settings through the module manager, as the server changing the instance
        // would.
        moduleManager.manageConfigurationPersistence(module, new ModuleConfigurationImpl(module, ID, TYPE, settings, moduleManager));
    }

    private static void broadcast(SecondServer peer, String broadcastType, Map<String, Object> data) throws Exception {
        // The broadcast is wrapped for all servers except the sender and carries the peer's UUID,
        // so this server receives it as coming from another cluster member.
        peer.send(new BroadcastToAllExceptSenderWebsocketMessage(new BroadcastWebsocketMessage(peer.getServerUUID(), LocalDateTime.now(), broadcastType, data)));
    }
}
