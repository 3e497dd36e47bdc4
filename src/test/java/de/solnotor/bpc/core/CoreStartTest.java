package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.AbstractBackendModuleLoadedEventHandler;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.builder.SearchSourceBuilder;

import stubs.karaf.Launcher;

class CoreStartTest {

    @Test
    void startStoresCoreSettingsAndARestartKeepsUuidAndFiresModuleLoaded() throws Exception {
        TestProgram.start();
        assertTrue(coreSettingsDocuments() > 0, "the _core settings are stored in bpc-configuration");
        String serverUUID = TestProgram.service(CoreBundleConfiguration.class).getServerUUID();
        long documents = coreSettingsDocuments();

        CompletableFuture<String> loaded = new CompletableFuture<>();
        EventRegistration eventRegistration = new EventRegistration(TestProgram.start());
        eventRegistration.forBackendModuleLoadedEvents("_core", new AbstractBackendModuleLoadedEventHandler() {
            @Override
            public void processLoadedModule(Module module) {
                loaded.complete(module.getModuleId());
            }
        });
        try {
            Launcher.restartCore();
            assertEquals("_core", loaded.get(60, TimeUnit.SECONDS));
        } finally {
            eventRegistration.unregisterAllEventHandler();
        }
        assertEquals(serverUUID, TestProgram.service(CoreBundleConfiguration.class).getServerUUID());
        assertEquals(documents, coreSettingsDocuments());
        assertTrue(TestProgram.service(ModuleManager.class).getLoadedModules().keySet().containsAll(java.util.Set.of("_core", "backendconnection")));
    }

    private static long coreSettingsDocuments() throws Exception {
        OpenSearchService openSearchService = TestProgram.service(OpenSearchService.class);
        openSearchService.refreshIndices("bpc-configuration");
        SearchRequest request = new SearchRequest("bpc-configuration")
                .source(new SearchSourceBuilder().query(QueryBuilders.termQuery("moduleId", "_core")).trackTotalHits(true));
        return openSearchService.search(request, RequestOptions.DEFAULT).getHits().getTotalHits().value;
    }
}
