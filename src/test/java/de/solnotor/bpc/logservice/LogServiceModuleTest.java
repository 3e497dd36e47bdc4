package de.solnotor.bpc.logservice;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.Http;
import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.core.opensearch.ModuleManagerImpl;
import de.solnotor.bpc.core.opensearch.plugin.SecondServer;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

class LogServiceModuleTest {

    @Test
    void withoutALicenceTheModuleIsQueuedAndNotLoaded() throws Exception {
        BundleContext context = TestProgram.start();
        ModuleManager moduleManager = TestProgram.service(ModuleManager.class);
        assertFalse(TestProgram.service(LicenseService.class).isLicenseSet());

        LogServiceModuleActivator activator = new LogServiceModuleActivator();
        activator.start(context);
        try {
            Module queued = moduleManager.getAllModules().get(LogServiceModule.MODULE_ID);
            assertInstanceOf(LogServiceModule.class, queued);
            assertFalse(moduleManager.getLoadedModules().containsKey(LogServiceModule.MODULE_ID));
            assertThrows(ModuleNotFoundException.class, () -> moduleManager.getModuleById(LogServiceModule.MODULE_ID));
            assertNull(queued.getConfiguration());
            assertTrue(moduleManager.readModuleSettings(LogServiceModule.MODULE_ID, null).isEmpty());
            assertTrue(moduleManager.getSettingValidators().stream().noneMatch(LogServiceModuleInstanceSettingsValidator.class::isInstance));
        } finally {
            activator.stop(context);
        }
    }

    @Test
    void theValidatorRefusesBadInstanceSettings() throws Exception {
        LogServiceModuleInstanceSettingsValidator validator = new LogServiceModuleInstanceSettingsValidator(TestProgram.start());
        Map<String, Setting> settings = new HashMap<>(ModuleConfigurationBuilder.newInstance()
                .withModuleId(LogServiceModule.MODULE_ID).withInstanceId("tmodule-log").withInstanceType("none")
                .addSettingsFromFile(FrameworkUtil.getBundle(LogServiceModule.class), LogServiceModule.DEFAULT_INSTANCE_SETTINGS_FILE)
                .build().getSettings());
        try {
            assertTrue(validator.canValidate(LogServiceModule.MODULE_ID, "tmodule-log", "none"));
            assertDoesNotThrow(() -> validator.validate(LogServiceModule.MODULE_ID, "tmodule-log", "none", settings));

            // The OpenSearch target is checked once OpenSearch logging is on.
            set(settings, "openSearchLoggingEnabled", true);
            assertThrows(ValidationException.class, () -> validator.validate(LogServiceModule.MODULE_ID, "tmodule-log", "none", settings));
            set(settings, "openSearch", Map.of("parent", Map.of("index", "tmodule-log")));
            assertDoesNotThrow(() -> validator.validate(LogServiceModule.MODULE_ID, "tmodule-log", "none", settings));

            // The database target must name an existing data source.
            set(settings, "rdmsLoggingEnabled", true);
            set(settings, "rdms", Map.of("rdmsDataSourceName", "tmodule-missing", "parent", Map.of("table", "log")));
            assertThrows(ValidationException.class, () -> validator.validate(LogServiceModule.MODULE_ID, "tmodule-log", "none", settings));

            Setting fields = new SimpleSettingImpl(settings.get("fields"), Map.of("parent", Map.of("amount", Map.of("type", "float"))));
            assertTrue(validator.canValidate(fields));
            assertThrows(ValidationException.class, () -> validator.validate(fields));
        } finally {
            validator.destroy();
        }
    }

    @Test
    void reindexShowsAndMovesAnIndexOnceTheModuleIsLoaded() throws Exception {
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        String source = oss.createIndex(oss.newIndexNameForAlias("tlogreindex"), "tlogreindex", null, Map.of("properties", Map.of("city", Map.of("type", "keyword"))));
        for (String city : new String[] { "Berlin", "Bonn" }) {
            oss.index(new IndexRequest("tlogreindex").id(city).source(Map.of("city", city)).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);
        }
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        LogServiceModule module = loadPastTheLicenceGate(new LogServiceModule(moduleManager));
        String target = null;
        try {
            Http admin = new Http();
            HttpResponse<String> info = admin.signIn("opensearch/indices/reindex/" + source, "admin", "admin");
            assertEquals(200, info.statusCode(), info.body());
            Map<String, Map<String, Map<String, Object>>> shown = new ObjectMapper().readValue(info.body(), Map.class);
            assertEquals(Map.of("city", Map.of("type", "keyword")), shown.get("source").get("mappings").get("properties"));
            assertEquals(shown.get("source").get("mappings"), shown.get("target").get("mappings"));
            Map<String, Object> settings = shown.get("source").get("settings");
            assertTrue(settings.containsKey("number_of_shards") && !settings.containsKey("uuid"), info.body());
            assertEquals(settings, shown.get("target").get("settings"));
            assertEquals(source, oss.getBpcIndexNameForAlias("tlogreindex"));

            assertEquals(200, admin.send("POST", "opensearch/indices/reindex/" + source, null).statusCode());
            target = oss.getBpcIndexNameForAlias("tlogreindex");
            assertNotEquals(source, target);
            assertTrue(oss.isClosed(source));
            Set<String> ids = new HashSet<>();
            oss.search(new SearchRequest(target), hit -> ids.add(hit.getId()));
            assertEquals(Set.of("Berlin", "Bonn"), ids);
        } finally {
            moduleManager.unloadModule(module);
            for (String index : new String[] { source, target }) {
                if (index != null) {
                    oss.deleteIndex(index);
                }
            }
        }
    }

    /**
     * One instance is loaded from its stored settings; another server stores a second one and
     * broadcasts its creation and deletion, which this server follows.
     */
    @Test
    void instancesAreLoadedFoundCreatedAndDeleted() throws Exception {
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        OpenSearchService oss = TestProgram.service(OpenSearchService.class);
        LogServiceModule module = new LogServiceModule(moduleManager);
        store(moduleManager, module, "tlog-stored");
        loadPastTheLicenceGate(module);
        try (SecondServer peer = SecondServer.connect("tlog-peer-server")) {
            assertEquals(Set.of("tlog-stored"), module.getModuleInstances().keySet());
            assertThrows(ModuleInstanceNotFoundException.class, () -> module.getModuleInstanceById("tlog-unknown"));

            store(moduleManager, module, "tlog-created");
            broadcast(peer, "ModuleInstanceCreated", Map.of("moduleId", LogServiceModule.MODULE_ID, "moduleInstanceId", "tlog-created", "moduleInstanceType", "none"));
            // Polls local state only: a call to the master server would wait behind the broadcast being handled.
            SecondServer.until(() -> oss.existsIndex("tlog-created-log") && backupJobs(moduleManager).containsKey("logservice-tlog-created"));
            assertEquals(List.of(module.getModuleInstance("tlog-created")), module.getLogServicesUsingTargetIndexAliases(Set.of("tlog-created-log", "tlog-other")));
            assertEquals(List.of(module.getModuleInstance("tlog-stored")), module.getLogServicesUsingTargetIndexAliases(Set.of("tlog-stored-log")));

            moduleManager.deleteModuleInstance(LogServiceModule.MODULE_ID, "tlog-created");
            broadcast(peer, "ModuleInstanceDeleted", Map.of("moduleId", LogServiceModule.MODULE_ID, "moduleInstanceId", "tlog-created"));
            SecondServer.until(() -> !backupJobs(moduleManager).containsKey("logservice-tlog-created"));
            assertEquals(Set.of("tlog-stored"), module.getModuleInstances().keySet());
        } finally {
            moduleManager.unloadModule(module);
            moduleManager.deleteModuleInstance(LogServiceModule.MODULE_ID, "tlog-stored");
            moduleManager.deleteModuleInstance(LogServiceModule.MODULE_ID, "tlog-created");
            if (oss.existsIndex("tlog-created-log")) {
                oss.deleteIndex(oss.getBpcIndexNameForAlias("tlog-created-log"));
            }
        }
    }

    /**
     * Puts the module where a licensed load puts it, without a licence: the module manager's steps
     * that follow its licence gate.
     */
    @SuppressWarnings("unchecked")
    private static LogServiceModule loadPastTheLicenceGate(LogServiceModule module) throws Exception {
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        assertFalse(TestProgram.service(LicenseService.class).isLicenseSet());
        Field modules = ModuleManagerImpl.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((Map<String, Module>) modules.get(moduleManager)).put(LogServiceModule.MODULE_ID, module);
        module.setConfiguration(moduleManager.manageConfigurationPersistence(module,
                new ModuleConfigurationImpl(module, moduleManager.readModuleSettings(module), moduleManager)));
        return module;
    }

    /** Stores the settings of an instance logging into the index "&lt;instance id&gt;-log". */
    private static void store(ModuleManagerImpl moduleManager, LogServiceModule module, String instanceId) throws Exception {
        Map<String, Setting> settings = new HashMap<>(ModuleConfigurationBuilder.newInstance().withModuleId(LogServiceModule.MODULE_ID)
                .withInstanceId(instanceId).withInstanceType("none")
                .addSettingsFromFile(FrameworkUtil.getBundle(LogServiceModule.class), LogServiceModule.DEFAULT_INSTANCE_SETTINGS_FILE)
                .build().getSettings());
        set(settings, "openSearchLoggingEnabled", true);
        set(settings, "openSearch", Map.of("parent", Map.of("index", instanceId + "-log")));
        moduleManager.manageConfigurationPersistence(module, new ModuleConfigurationImpl(module, instanceId, "none", settings, moduleManager));
    }

    /** The backup jobs as the master server stores them in the core's settings. */
    private static Map<String, Object> backupJobs(ModuleManager moduleManager) throws Exception {
        return moduleManager.getModuleById("_core").getConfiguration().getSetting("backupJobs").getSettingValue().asMap();
    }

    private static void broadcast(SecondServer peer, String broadcastType, Map<String, Object> data) throws Exception {
        peer.send(new BroadcastToAllExceptSenderWebsocketMessage(new BroadcastWebsocketMessage(peer.getServerUUID(), LocalDateTime.now(), broadcastType, data)));
    }

    private static void set(Map<String, Setting> settings, String name, Object value) {
        settings.put(name, new SimpleSettingImpl(settings.get(name), value));
    }
}
