/*
 * Checks that adding, updating and removing a setting of the "_core" module shows up at once in
 * readModuleSettings. It also checks that add and update each deliver the new value to a
 * module-updated handler registered for that setting. The handler runs on another thread, so its
 * values go into a blocking queue that the test waits on, and the handler is unregistered in
 * finally whatever the outcome.
 */
package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.AbstractSettingUpdatedEventHandler;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ModuleSettingsTest {

    @Test
    void addUpdateRemoveIsPersistedAndFiresModuleUpdated() throws Exception {
        ModuleManager moduleManager = TestProgram.service(ModuleManager.class);
        ModuleConfiguration configuration = moduleManager.getModuleById("_core").getConfiguration();
        // A blocking queue lets the test wait for events that arrive asynchronously instead of
        // sleeping for a fixed time.
        BlockingQueue<Object> updates = new LinkedBlockingQueue<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forModuleUpdatedEvents("_core", "testSetting", new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
                updates.add(setting.getValue());
            }
        });
        try {
            configuration.addSetting(new SimpleSettingImpl("one", "testSetting", "text", "_core", null, null));
            assertEquals("one", moduleManager.readModuleSettings("_core", null).get("testSetting").getValue());
            // poll returns null after 30 seconds, so a missing event fails as a mismatch with
            // "one" rather than hanging the test.
            assertEquals("one", updates.poll(30, TimeUnit.SECONDS));

            configuration.updateSetting(new SimpleSettingImpl("two", "testSetting", "text", "_core", null, null));
            assertEquals("two", moduleManager.readModuleSettings("_core", null).get("testSetting").getValue());
            assertEquals("two", updates.poll(30, TimeUnit.SECONDS));

            // Removal is checked only through the stored settings; no event is awaited for it.
            configuration.removeSetting(configuration.getSetting("testSetting"));
            assertFalse(moduleManager.readModuleSettings("_core", null).containsKey("testSetting"));
        } finally {
            // Unregisters the handler so later changes to testSetting no longer feed this test's
            // queue.
            eventRegistration.unregisterAllEventHandler();
        }
    }
}
