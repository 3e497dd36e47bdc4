/*
 * Tests how the core bundle starts and follows its configuration in the running test program. One
 * test stops and starts the core bundle. It checks that the server UUID and the stored _core
 * setting documents survive and that a module-loaded event for _core arrives. The other test edits
 * the core cfg file and waits for maintenance mode to switch. A notification POST is expected to
 * be refused with 503 while the mode is on and accepted once it is off.
 */
package de.solnotor.bpc.core;

import static de.solnotor.bpc.core.opensearch.plugin.SecondServer.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.junit.jupiter.api.Test;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;


class CoreStartTest {

    @Test
    void startStoresCoreSettingsAndARestartKeepsUuidAndFiresModuleLoaded() throws Exception {
        TestProgram.start();
        // Counts setting documents of module _core in bpc-configuration; there must be some once
        // the program has started.
        assertTrue(coreSettingsDocuments() > 0, "the _core settings are stored in bpc-configuration");
        String serverUUID = TestProgram.service(CoreBundleConfiguration.class).getServerUUID();
        // The count is kept to show that the restart stores no second set of setting documents.
        long documents = coreSettingsDocuments();

        // The handler completes this future, and the test waits on it with a 60 second limit.
        CompletableFuture<String> loaded = new CompletableFuture<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        // The handler is registered before the restart so the loaded event the restart fires for
        // _core is not missed.
        eventRegistration.forBackendModuleLoadedEvents("_core", new AbstractBackendModuleLoadedEventHandler() {
            @Override
            public void processLoadedModule(Module module) {
                loaded.complete(module.getModuleId());
            }
        });
        try {
            // Karaf's bundle:restart
            Bundle core = FrameworkUtil.getBundle(CoreBundleActivator.class);
            core.stop();
            core.start();
            assertEquals("_core", loaded.get(60, TimeUnit.SECONDS));
        } finally {
            // Handlers are unregistered so later module loads in this JVM no longer reach this
            // test's handler.
            eventRegistration.unregisterAllEventHandler();
        }
        assertEquals(serverUUID, TestProgram.service(CoreBundleConfiguration.class).getServerUUID());
        assertEquals(documents, coreSettingsDocuments());
        // Both modules are loaded again after the restart.
        assertTrue(TestProgram.service(ModuleManager.class).getLoadedModules().keySet().containsAll(java.util.Set.of("_core", "backendconnection")));
    }

    /** Karaf hands an edit of etc/de.solnotor.bpc.core.cfg on to ConfigAdmin, and the core follows it. */
    @Test
    void anEditOfTheCoreCfgFileSwitchesMaintenanceMode() throws Exception {
        Http admin = new Http();
        assertEquals(200, admin.signIn("loggers/levels/valid", "admin", "admin").statusCode());
        CoreBundleConfiguration configuration = TestProgram.service(CoreBundleConfiguration.class);
        Path cfg = Paths.get(System.getProperty("karaf.etc"), "de.solnotor.bpc.core.cfg");
        // The original text is kept so the finally block can write it back with the mode switched
        // off.
        String original = Files.readString(cfg);
        String notification = "{\"subject\":\"Maintenance\",\"recipients\":[\"admin\"],\"recipientsType\":\"user\"}";
        try {
            // The key is appended after the original text; the core sees the change only later, so
            // until waits for it.
            Files.writeString(cfg, original + "\nde.solnotor.bpc.core.maintenancemode = true\n");
            until(configuration::isMaintenanceModeEnabled);
            HttpResponse<String> refused = admin.send("POST", "notification", notification);
            // While maintenance mode is on, the notification endpoint answers 503 with
            // MAINTENANCE_MODE_ENABLED in the body.
            assertEquals(503, refused.statusCode());
            assertTrue(refused.body().contains("MAINTENANCE_MODE_ENABLED"), refused.body());
        } finally {
            // The mode is written back explicitly as false, so the file change switches it off
            // again.
            Files.writeString(cfg, original + "\nde.solnotor.bpc.core.maintenancemode = false\n");
        }
        until(() -> !configuration.isMaintenanceModeEnabled());
        // Once the mode is off, the same notification is accepted with 200.
        assertEquals(200, admin.send("POST", "notification", notification).statusCode());
    }

    private static long coreSettingsDocuments() throws Exception {
        OpenSearchService openSearchService = TestProgram.service(OpenSearchService.class);
        // Refreshing first counts documents written just before this call.
        openSearchService.refreshIndices("bpc-configuration");
        SearchRequest request = new SearchRequest("bpc-configuration")
                .source(new SearchSourceBuilder().query(QueryBuilders.termQuery("moduleId", "_core")).trackTotalHits(true));
        return openSearchService.search(request, RequestOptions.DEFAULT).getHits().getTotalHits().value;
    }
}
