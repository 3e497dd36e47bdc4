/*
 * Manages the log service module's lifecycle and the OpenSearch side of its instances. Loading a
 * configuration registers the settings validator and syncs the instances with those stored by the
 * module manager; unloading removes the validator, destroys the instances and stops the trackers.
 * Instances live in the inherited moduleInstances map, guarded by synchronizing on it. For each
 * instance the parent and child index names feed both the backup job, scheduled through the
 * tracked BackupManager, and the index creation and field mapping done through the tracked
 * OpenSearchService; failures in these steps are logged, not thrown.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.BackupManager;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.LogServiceSettingsException;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionEntryDTO;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The add-on module "logservice" (loaded through {@link LogServiceModuleActivator}, behind the
 * licence gate): its instances ({@link LogServiceModuleInstance}) log entries into OpenSearch
 * indices and/or database tables. While loaded, it registers the
 * {@link LogServiceModuleInstanceSettingsValidator} at the module manager. Each instance has a
 * backup job of its OpenSearch indices (identifier "logservice-&lt;instance id&gt;").
 */
public class LogServiceModule extends AbstractInstantiableModule {

    private static final Logger LOGGER = LogManager.getLogger(LogServiceModule.class);

    public static final String MODULE_ID = "logservice";

    public static final String DEFAULT_INSTANCE_SETTINGS_FILE = "defaults/logservice/default_instance_settings.json";

    /**
     * The settings of a newly scheduled backup job; an existing job keeps its own and only gets
     * the new indices.
     */
    private static final Map<String, Object> NEW_BACKUP_JOB_SETTINGS = MapUtil.mapOf(
            "enabled", true,
            "intervalInSeconds", 86400L,
            "keepBackupsDurationInSeconds", 2592000L);

    /**
     * Given by the caller; the validator is registered at it and removed from it, and it supplies
     * the stored instance configurations.
     */
    private final ModuleManager moduleManager;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<BackupManager> backupManagerTracker;
    private final LogServiceModuleInstanceSettingsValidator settingValidator;

    /**
     * Null until setConfiguration is first called.
     */
    private ModuleConfiguration configuration;
    private Bundle moduleBundle;

    public LogServiceModule(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
        // The trackers and the validator use the context of the bundle holding this class, not the
        // bundle later set through setModuleBundle.
        BundleContext bundleContext = FrameworkUtil.getBundle(LogServiceModule.class).getBundleContext();
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.backupManagerTracker = new BpcServicesTracker<>(bundleContext, BackupManager.class);
        // The validator is destroyed in destroy, after it has been removed from the module
        // manager.
        this.settingValidator = new LogServiceModuleInstanceSettingsValidator(bundleContext);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Log Service";
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Called when the module is loaded (or reloaded): registers the settings validator and brings
     * the instances in line with the stored ones.
     */
    @Override
    public void setConfiguration(ModuleConfiguration moduleConfiguration) {
        // Stored first, so getConfiguration already returns it while the instances are loaded.
        this.configuration = moduleConfiguration;
        // Registered on every load, so a reload passes the same validator object again.
        moduleManager.setSettingValidator(settingValidator);
        loadModuleInstances();
    }

    /**
     * @return the settings of "defaults/logservice/default_instance_settings.json"
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // The defaults come from the file in this class's bundle, whatever instance type is asked
        // for.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .withInstanceType(instanceType)
                .addSettingsFromFile(FrameworkUtil.getBundle(LogServiceModule.class), DEFAULT_INSTANCE_SETTINGS_FILE)
                .build();
    }

    @Override
    public Bundle getModuleBundle() {
        return moduleBundle;
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        this.moduleBundle = moduleBundle;
    }

    /**
     * Called when the module is unloaded: removes the settings validator and destroys the
     * instances.
     */
    @Override
    public void destroy() {
        LOGGER.info("destroy");
        // Order: the validator leaves the manager, is then destroyed, then the instances go, and
        // the trackers stop last.
        moduleManager.removeSettingValidator(settingValidator);
        settingValidator.destroy();
        destroyModuleInstances();
        BpcServicesTracker.stopAll(this);
    }

    private void loadModuleInstances() {
        LOGGER.info("loadModuleInstances");
        try {
            Map<String, ModuleConfiguration> storedConfigurations = moduleManager.getModuleInstanceConfiguration(this);
            // No instance types are used, so every stored configuration is mapped to the type
            // "none".
            syncModuleInstances(storedConfigurations, configuration -> "none");
        } catch (Exception ex) {
            // A failed load is only logged; setConfiguration still returns normally.
            LOGGER.error("Failed to load the log service instances.", ex);
        }
    }

    @Override
    public boolean usesInstanceTypes() {
        return false;
    }

    @Override
    public Set<String> getSupportedInstanceTypes() {
        return Collections.emptySet();
    }

    @Override
    public ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleConfigurationNotFoundException {
        LOGGER.info("createModuleInstance instanceId={}", instanceId);
        // Without a configuration no instance is made and nothing is put into the map.
        if (moduleConfiguration == null) {
            throw new ModuleConfigurationNotFoundException(MODULE_ID, instanceId);
        }
        ModuleInstance moduleInstance = new LogServiceModuleInstance(this, moduleConfiguration, instanceId);
        // Guarded by the map's own lock, as in moduleInstanceDeleted; an existing entry under the
        // same id is replaced.
        synchronized (moduleInstances) {
            moduleInstances.put(instanceId, moduleInstance);
        }
        return moduleInstance;
    }

    /**
     * Schedules the backup job of the new instance and prepares its indices.
     */
    @Override
    public void moduleInstanceCreated(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceCreated moduleInstance={}", moduleInstance);
        if (moduleInstance instanceof LogServiceModuleInstance) {
            LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
            // The backup job is scheduled even in maintenance; the index mapping only runs when
            // maintenance is off and OpenSearch logging is on.
            restartBackupJob(logServiceModuleInstance);
            if (!logServiceModuleInstance.isMaintenanceEnabled() && logServiceModuleInstance.isOpenSearchLoggingEnabled()) {
                updateOpenSearchIndexMappings(logServiceModuleInstance);
            }
        }
    }

    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        // Nothing beyond logging happens on an update; indices and backup job are not refreshed
        // here.
        LOGGER.info("moduleInstanceUpdated moduleInstance={}", moduleInstance);
    }

    /**
     * Forgets the instance and deletes its backup job.
     */
    @Override
    public void moduleInstanceDeleted(ModuleInstance moduleInstance) {
        LOGGER.info("moduleInstanceDeleted moduleInstance={}", moduleInstance);
        synchronized (moduleInstances) {
            moduleInstances.remove(moduleInstance.getModuleId());
        }
        try {
            // A failure to delete the backup job is only logged; the map entry is already gone by
            // then.
            backupManagerTracker.getService().deleteBackupJob(getBackupJobIdentifier(moduleInstance));
        } catch (Exception ex) {
            LOGGER.error("Failed to delete the backup job of the log service '{}'.", moduleInstance.getModuleId(), ex);
        }
    }

    /**
     * @return the instances whose parent or child index is one of the given aliases
     */
    public List<LogServiceModuleInstance> getLogServicesUsingTargetIndexAliases(Set<String> aliases) {
        List<LogServiceModuleInstance> result = new ArrayList<>();
        for (ModuleInstance moduleInstance : getModuleInstances().values()) {
            if (moduleInstance instanceof LogServiceModuleInstance) {
                LogServiceModuleInstance logServiceModuleInstance = (LogServiceModuleInstance) moduleInstance;
                try {
                    // The break adds an instance once even if both its parent and child index are
                    // among the aliases; for aliases {a}, parent a and child b, the instance is
                    // added once.
                    for (String index : getIndices(logServiceModuleInstance.getOpenSearchConfig())) {
                        if (aliases.contains(index)) {
                            result.add(logServiceModuleInstance);
                            break;
                        }
                    }
                } catch (LogServiceSettingsException ex) {
                    LOGGER.warn("{}: Cannot read the OpenSearch setting: {}", logServiceModuleInstance.getModuleId(), ex.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Schedules the backup job of the instance (through the master server) with the instance's
     * current OpenSearch indices. An existing job keeps its interval and only gets the indices.
     */
    public void restartBackupJob(LogServiceModuleInstance logServiceModuleInstance) {
        LOGGER.info("restartBackupJob logServiceModuleInstance={}", logServiceModuleInstance);
        try {
            Set<String> indices = getIndices(logServiceModuleInstance.getOpenSearchConfig());
            // With neither a parent nor a child index set there is nothing to back up, so no job
            // is scheduled.
            if (indices.isEmpty()) {
                LOGGER.info("{}: No OpenSearch indices configured, so there is no backup job to schedule.", logServiceModuleInstance.getModuleId());
                return;
            }
            // A fresh copy of the defaults on each call keeps the shared constant out of the
            // scheduled request; its values mean a daily run (86400 s) and keeping backups 30 days
            // (2592000 s). The indices go as a list in parent-then-child order.
            Map<String, Object> backupSetting = MapUtil.mapOf(
                    "settings", new HashMap<>(NEW_BACKUP_JOB_SETTINGS),
                    "indices", new ArrayList<>(indices));
            backupManagerTracker.getService().scheduleBackupJobs(List.of(
                    new BackupJobScheduleActionEntryDTO(getBackupJobIdentifier(logServiceModuleInstance), backupSetting)));
        } catch (Exception ex) {
            // Any failure is logged and not passed on to the caller.
            LOGGER.error("{}: Failed to schedule the backup job.", logServiceModuleInstance.getModuleId(), ex);
        }
    }

    /**
     * Creates the parent and child index (each under its alias) if missing and maps their fields
     * of the "fields" setting that are not skipped for OpenSearch and not mapped yet.
     */
    public void updateOpenSearchIndexMappings(LogServiceModuleInstance logServiceModuleInstance) {
        LOGGER.info("updateOpenSearchIndexMappings logServiceModuleInstance={}", logServiceModuleInstance);
        try {
            OpenSearchService oss = openSearchServiceTracker.getService();
            LogServiceModuleInstance.OpenSearchConfig openSearchConfig = logServiceModuleInstance.getOpenSearchConfig();
            LogServiceModuleInstance.FieldsConfig fieldsConfig = logServiceModuleInstance.getFieldsConfig();
            // Parent first, then child; both run in one try, so an error on the parent skips the
            // child.
            updateOpenSearchIndexMapping(oss, openSearchConfig.parent, fieldsConfig.parent);
            updateOpenSearchIndexMapping(oss, openSearchConfig.child, fieldsConfig.child);
        } catch (Exception ex) {
            LOGGER.error("{}: Failed to update the OpenSearch index mappings.", logServiceModuleInstance.getModuleId(), ex);
        }
    }

    private void updateOpenSearchIndexMapping(OpenSearchService oss, LogServiceModuleInstance.OpenSearchConfig.OpenSearchConfigEntry openSearchConfigEntry,
            Map<String, LogServiceModuleInstance.FieldsConfig.Field> fields) throws OpenSearchRelatedException {
        // An entry without an index name is skipped entirely, so no index is created for it.
        if (openSearchConfigEntry == null || StringUtil.isNullOrEmpty(openSearchConfigEntry.index)) {
            return;
        }
        String index = openSearchConfigEntry.index;
        // The index is created only if missing; an existing one is left as it is.
        if (!oss.existsIndex(index)) {
            LOGGER.info("Creating the index with the alias '{}'.", index);
            oss.createIndex(index);
        }
        // With no fields configured the index is only created, not mapped.
        if (fields == null) {
            return;
        }
        // Only fields not yet in the current mapping are added, so a changed type in the settings
        // never reaches an already mapped field. Example: user (string), count (integer, already
        // mapped) and raw (text, skipOS) give properties {user: {type: keyword}}.
        Map<String, String> mappedFields = oss.getFieldsTypeMapping(index);
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Map.Entry<String, LogServiceModuleInstance.FieldsConfig.Field> entry : fields.entrySet()) {
            LogServiceModuleInstance.FieldsConfig.Field field = entry.getValue();
            // Null field entries and unknown types get no explicit mapping.
            String type = field == null ? null : openSearchTypeOf(field.type);
            if (type != null && !field.skipOS && !mappedFields.containsKey(entry.getKey())) {
                properties.put(entry.getKey(), MapUtil.mapOf("type", type));
            }
        }
        // No update call is made when nothing new is to be mapped.
        if (!properties.isEmpty()) {
            LOGGER.info("Mapping the fields {} of the index '{}'.", properties, index);
            oss.updateIndexMapping(index, MapUtil.mapOf("properties", properties));
        }
    }

    /**
     * @return the OpenSearch type of a field type of the "fields" setting, or null to leave the
     *         field to the dynamic mapping
     */
    private static String openSearchTypeOf(String fieldType) {
        if (fieldType == null) {
            return null;
        }
        // Matching is case-insensitive, so "Integer" maps to "long" like "integer".
        switch (fieldType.toLowerCase()) {
            case "string":
                return "keyword";
            case "text":
                return "text";
            case "integer":
                return "long";
            case "number":
                return "double";
            case "boolean":
                return "boolean";
            // Both date and timestamp become the OpenSearch date type.
            case "date":
            case "timestamp":
                return "date";
            default:
                return null;
        }
    }

    private static Set<String> getIndices(LogServiceModuleInstance.OpenSearchConfig openSearchConfig) {
        // A LinkedHashSet keeps parent before child and collapses them into one entry when both
        // name the same index; parent and child "logs" give {logs}.
        Set<String> indices = new LinkedHashSet<>();
        for (LogServiceModuleInstance.OpenSearchConfig.OpenSearchConfigEntry entry : new LogServiceModuleInstance.OpenSearchConfig.OpenSearchConfigEntry[] {openSearchConfig.parent, openSearchConfig.child}) {
            if (entry != null && !StringUtil.isNullOrEmpty(entry.index)) {
                indices.add(entry.index);
            }
        }
        return indices;
    }

    private static String getBackupJobIdentifier(ModuleInstance moduleInstance) {
        // For an instance whose getModuleId() returns "orders" this gives "logservice-orders"; the
        // same identifier is used to schedule and to delete the job.
        return MODULE_ID + "-" + moduleInstance.getModuleId();
    }
}
