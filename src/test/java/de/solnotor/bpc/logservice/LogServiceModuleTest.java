package de.solnotor.bpc.logservice;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.TestProgram;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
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

    private static void set(Map<String, Setting> settings, String name, Object value) {
        settings.put(name, new SimpleSettingImpl(settings.get(name), value));
    }
}
