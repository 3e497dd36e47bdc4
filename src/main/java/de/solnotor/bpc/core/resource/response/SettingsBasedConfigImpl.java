/*
 * Turns a Settings tree into nested lists and maps ready for JSON. getModules walks the module ids
 * and their instance ids in sorted order. It puts the module-level settings under the module and
 * each real instance's settings under "instances", with passwords masked in both. Module names
 * come from the ModuleManager when the module is known. The index name and version come from the
 * optional index info.
 */
package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The configuration of all modules read from a bpc-configuration index (e.g. of a backup), for
 * the export as JSON: the index, its model version and per module its settings and instances.
 * Password values are masked.
 */
public class SettingsBasedConfigImpl implements GlobalConfig {

    private final ModuleManager moduleManager;

    private final BpcIndexInfo bpcIndexInfo;

    private final int modelVersion;

    private final Settings settings;

    public SettingsBasedConfigImpl(ModuleManager moduleManager, BpcIndexInfo bpcIndexInfo, int modelVersion, Settings settings) {
        this.moduleManager = moduleManager;
        this.bpcIndexInfo = bpcIndexInfo;
        this.modelVersion = modelVersion;
        this.settings = settings;
    }

    public String getIndexName() {
        // Null index info gives null here and in getBpcVersion rather than an exception.
        return this.bpcIndexInfo == null ? null : this.bpcIndexInfo.getIndexName();
    }

    public String getBpcVersion() {
        return this.bpcIndexInfo == null ? null : this.bpcIndexInfo.getBpcVersion();
    }

    public int getModelVersion() {
        return this.modelVersion;
    }

    /**
     * @return per module (sorted by id): moduleId, moduleName (of the known module, else the id),
     *         settings and instances (instanceId, instanceType, settings)
     */
    public List<Map<String, Object>> getModules() {
        Map<String, Module> knownModules = this.moduleManager.getAllModules();
        List<Map<String, Object>> modules = new ArrayList<>();
        // The TreeSet sorts the ids, so the export order stays the same whatever order the
        // settings return them in.
        for (String moduleId : new TreeSet<>(this.settings.getModuleIDs())) {
            Settings settingsOfModule = this.settings.getSettingsOfModuleId(moduleId);
            Module module = knownModules.get(moduleId);

            List<Map<String, Object>> instances = new ArrayList<>();
            for (String instanceId : new TreeSet<>(settingsOfModule.getInstanceIDs())) {
                // The no-instance id carries the module-level settings, which are exported under
                // the module's own "settings" key instead.
                if (ModuleConfiguration.isNoModuleInstanceId(instanceId)) {
                    continue;
                }
                Settings settingsOfInstance = settingsOfModule.getSettingsOfInstanceId(instanceId);
                // LinkedHashMap keeps the keys in insertion order in the JSON.
                Map<String, Object> instance = new LinkedHashMap<>();
                instance.put("instanceId", instanceId);
                // Takes the first instance type, so each instance is expected to have at least
                // one.
                instance.put("instanceType", settingsOfInstance.getInstanceTypes().iterator().next());
                instance.put("settings", settingsOfInstance.maskPasswords());
                instances.add(instance);
            }

            Map<String, Object> moduleEntry = new LinkedHashMap<>();
            moduleEntry.put("moduleId", moduleId);
            // A module id that has settings but no installed module keeps its id as its name.
            moduleEntry.put("moduleName", module == null ? moduleId : module.getModuleName());
            moduleEntry.put("settings", settingsOfModule.getSettingsOfInstanceId("noinstance").maskPasswords());
            moduleEntry.put("instances", instances);
            modules.add(moduleEntry);
        }
        return modules;
    }
}
