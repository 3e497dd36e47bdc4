/*
 * Keeps the registry of loaded backend modules, holds back every module except the core,
 * backend-connection and replication ones until a license is set and the "_core" and
 * "backendconnection" modules are loaded, and persists module settings through a handler built
 * from the tracked OpenSearch and password-encryptor services. Modules that cannot load yet wait
 * in a queue. A license-changed event or a later successful load drains the queue, and a
 * license-expired event moves the other modules back into it. One static lock guards both the
 * loaded map and the queue, and loaded, unloaded and reloaded events are fired only after that
 * lock is released. Broadcast websocket messages re-read module or instance configuration from the
 * index and fire moduleUpdated events for settings that changed.
 */
package de.solnotor.bpc.core.opensearch;

import de.solnotor.bpc.api.AbstractEventHandler;
import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.ConnectionTester;
import de.solnotor.bpc.api.EventManager;
import de.solnotor.bpc.api.EventRegistration;
import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.NoSuitableConnectionTesterFoundException;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.SettingValidator;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.api.ValidationException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceExistsAlreadyException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotInstantiableException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.license.License;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.license.NoLicense;
import de.solnotor.bpc.core.replicator.ReplicationModule;
import de.solnotor.bpc.core.resource.response.MaskPasswords;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastWebsocketMessage;
import de.solnotor.bpc.util.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;

/**
 * Besides the public module API, the class acts as the persistence callback for the configurations
 * it builds, since every ModuleConfigurationImpl created here receives this manager as its last
 * argument.
 */
public class ModuleManagerImpl implements ModuleManager, ManagedService, ModuleConfigurationPersistenceCallback, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ModuleManagerImpl.class);
    /**
     * The name of the index whose model version getModelVersionOfBpcConfigurationIndex asks the
     * OpenSearch service for.
     */
    public final static String BPC_CONFIG_INDEX = "bpc-configuration";

    private final BundleContext bundleContext;
    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;
    private final BpcServicesTracker<EventManager> eventManagerTracker;
    private final BpcServicesTracker<PasswordEncryptorService> passwordEncryptorServiceTracker;
    private final BpcServicesTracker<LicenseService> licenseServiceTracker;
    private final EventRegistration eventRegistration;


    /**
     * Maps each module id to its module and holds only modules whose configuration was read and
     * saved successfully; queued modules are never in it at the same moment they finish loading.
     */
    private final Map<String, Module> modules;
    /**
     * Holds modules that are waiting for a license or for the base modules. Being a set, adding a
     * module that is already queued has no effect, so repeated failed attempts do not pile up
     * duplicates.
     */
    private final Set<Module> moduleLoadQueue;
    private final SettingValidators settingValidators;
    private final ConnectionTesters connectionTesters;
    /**
     * Static, so it is shared by every instance of this class. Every read or write of modules and
     * moduleLoadQueue takes it, and methods prefixed notSycnhronized_ expect the caller to hold it
     * already.
     */
    private static final Object ACCESS_MODULES_LOCK = new Object();


    /**
     * The license handlers are registered here, so license events can arrive before any module has
     * been loaded; the changed-event path then simply finds the base modules missing and returns.
     */
    public ModuleManagerImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.modules = new HashMap<>();
        this.moduleLoadQueue = new HashSet<>();
        this.settingValidators = new SettingValidators();
        this.connectionTesters = new ConnectionTesters();
        this.licenseServiceTracker = new BpcServicesTracker<>(bundleContext, LicenseService.class);
        this.openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
        this.eventManagerTracker = new BpcServicesTracker<>(bundleContext, EventManager.class);
        this.passwordEncryptorServiceTracker = new BpcServicesTracker<>(bundleContext, PasswordEncryptorService.class);
        this.eventRegistration = new EventRegistration(bundleContext);
        this.eventRegistration.forLicenseChangedEvents(new LicenseChangedEventHandler());
        this.eventRegistration.forLicenseExpiredEvents(new LicenseExpiredEventHandler());
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Destroys and cleans up things when the service shuts down.
     */
    @Override
    public void shutdownService() {
        // Validators and testers are destroyed first, then modules are unloaded, which still fires
        // unloaded events through the event-manager tracker. Stopping all trackers must come last,
        // because unloading needs the event manager service while it runs.
        LOGGER.info("shutdownService");
        this.settingValidators.destroy();
        this.connectionTesters.destroy();
        unloadAllModules();
        this.eventRegistration.unregisterAllEventHandler();
        BpcServicesTracker.stopAll(this);
    }

    /**
     * @return The model version of the <code>bpc-configuration</code> index in OpenSearch.
     */
    @Override
    public int getModelVersionOfBpcConfigurationIndex() throws ServiceNotFoundException {
        // Fails with ServiceNotFoundException when no OpenSearch service is tracked at the moment
        // of the call.
        return this.openSearchServiceTracker.getService()
                .getModelVersion(BPC_CONFIG_INDEX);
    }

    /**
     * A new handler is built on every call from the services tracked at that moment, so each
     * persistence operation fails with ServiceNotFoundException if either service is currently
     * absent, and no handler state survives between calls.
     */
    private ModuleConfigurationPersistenceHandler getPersistenceHandler() throws ServiceNotFoundException {
        return new ModuleConfigurationPersistenceHandler(this.openSearchServiceTracker.getService(), this.passwordEncryptorServiceTracker.getService());
    }

    @Override
    @NotNull
    public List<SettingValidator> getSettingValidators() {
        return this.settingValidators.getAll();
    }

    @Override
    public void setSettingValidator(SettingValidator settingValidator) {
        LOGGER.info("setSettingValidator: {}", settingValidator);
        this.settingValidators.set(settingValidator);
    }

    @Override
    public void removeSettingValidator(SettingValidator settingValidator) {
        LOGGER.info("removeSettingValidator: {}", settingValidator);
        this.settingValidators.remove(settingValidator);
    }

    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        // The validation methods only log ids and hand the work to the SettingValidators holder;
        // the settings themselves are left out of the log line.
        LOGGER.info("validateModuleSettings moduleId={}, existingSettings=...., settings=...", moduleId);
        return this.settingValidators.validateModuleSettings(moduleId, existingSettings, settings);
    }

    @Override
    public List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existingSettings, Settings settings) throws ValidationException {
        LOGGER.info("validateModuleSettings moduleId={}, existingSettings=...., settings=...", moduleId);
        return this.settingValidators.validateModuleSettings(moduleId, existingSettings, settings);
    }

    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException {
        LOGGER.info("validateModuleInstanceSettings moduleId={}, moduleInstanceId={}, instanceType={}, existingSettings=...., settings=...", moduleId, moduleInstanceId, instanceType);
        return this.settingValidators.validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType, existingSettings, settings);
    }

    @Override
    public List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Settings existingSettings, Settings settings) throws ValidationException {
        LOGGER.info("validateModuleInstanceSettings moduleId={}, moduleInstanceId={}, instanceType={}, existingSettings=...., settings=...", moduleId, moduleInstanceId, instanceType);
        return this.settingValidators.validateModuleInstanceSettings(moduleId, moduleInstanceId, instanceType, existingSettings, settings);
    }

    @Override
    @NotNull
    public List<ConnectionTester> getConnectionTesters() {
        return this.connectionTesters.getAll();
    }

    @Override
    public void setConnectionTester(ConnectionTester connectionTester) {
        LOGGER.info("setConnectionTester: {}", connectionTester);
        this.connectionTesters.set(connectionTester);
    }

    @Override
    public void removeConnectionTester(ConnectionTester connectionTester) {
        LOGGER.info("removeConnectionTester: {}", connectionTester);
        this.connectionTesters.remove(connectionTester);
    }

    @Override
    public void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws NoSuitableConnectionTesterFoundException, ConnectionTestException {
        LOGGER.info("performConnectionTest moduleInstance=..., testData=...");
        // Choosing the tester for the instance and running it is left entirely to the
        // ConnectionTesters holder, whose exceptions pass through unchanged.
        this.connectionTesters.performConnectionTest(moduleInstance, testData);
    }

    /**
     * Payload carries the module id and the module object. Any failure, including a missing event
     * manager, is only logged, so a module stays loaded even when nobody could be notified.
     */
    private void fireBackendModuleLoadedEvent(Module module) {
        try {
            this.eventManagerTracker.getService().fireEvent(
                    "de/solnotor/bpc/core/backendModuleLoaded",
                    MapUtil.mapOf(
                            "moduleId", module.getModuleId(),
                            "module", module
                    ));
        } catch (Exception ex) {
            LOGGER.warn("Failed to fire the module loaded event for module '{}'.", module, ex);
        }
    }

    /**
     * Unlike the loaded and reloaded events, the payload carries only the module id, not the
     * module object. Failures are logged and swallowed.
     */
    private void fireBackendModuleUnloadedEvent(Module module) {
        try {
            this.eventManagerTracker.getService().fireEvent(
                    "de/solnotor/bpc/core/backendModuleUnloaded",
                    MapUtil.mapOf("moduleId", module.getModuleId()));
        } catch (Exception ex) {
            LOGGER.warn("Failed to fire the module unloaded event for module '{}'.", module, ex);
        }
    }

    /**
     * Same payload shape as the loaded event, sent once per module after reloadAllModules has
     * released the lock.
     */
    private void fireBackendModuleReloadedEvent(Module module) {
        try {
            this.eventManagerTracker.getService().fireEvent(
                    "de/solnotor/bpc/core/backendModuleReloaded",
                    MapUtil.mapOf(
                            "moduleId", module.getModuleId(),
                            "module", module
                    ));
        } catch (Exception ex) {
            LOGGER.warn("Failed to fire the module reloaded event for module '{}'.", module, ex);
        }
    }

    /**
     * Handles License expired events.
     */
    private class LicenseExpiredEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            try {
                List<Module> modulesToUnload = new ArrayList<>();
                synchronized (ACCESS_MODULES_LOCK) {
                    for (Module module : ModuleManagerImpl.this.modules.values()) {
                        if (!ModuleManagerImpl.isCantLiveWithoutModule(module)) {
                            modulesToUnload.add(module);
                        }
                    }
                    for (Module moduleToUnload : modulesToUnload) {
                        LOGGER.info("License expired ... unloading module : {}", moduleToUnload);
                        ModuleManagerImpl.this.modules.remove(moduleToUnload.getModuleId());
                        ModuleManagerImpl.this.moduleLoadQueue.add(moduleToUnload);
                    }
                }
                // Events are fired outside the lock, one per module taken out of the map.
                for (Module moduleToUnload : modulesToUnload) {
                    ModuleManagerImpl.this.fireBackendModuleUnloadedEvent(moduleToUnload);
                }
            } catch (Exception ex) {
                LOGGER.error("License expired ... failed to unload modules.", ex);
            }
        }
    }

    /**
     * Handles License changed events.
     */
    private class LicenseChangedEventHandler extends AbstractEventHandler {
        @Override
        protected void processEvent(Event event) {
            LOGGER.info("{}.processEvent event=...", getClass().getSimpleName());
            // The event's "license" property is cast to License. A NoLicense value returns early
            // without touching the queue, while a real license triggers a queue drain, which
            // itself re-checks isLicenseSet.
            License license = (License) event.getProperty("license");
            if (license instanceof NoLicense) {
                return; // Ignore NoLicense events!
            }
            loadQueuedModules();
        }
    }

    @Override
    public void deleteModuleInstance(ModuleInstance moduleInstance) throws ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("deleteModuleInstance moduleInstance={}", moduleInstance);
        // An instance's own module id serves as the instance id, and its parent's id is the module
        // id used in the index.
        String moduleId = moduleInstance.getParentModule().getModuleId();
        String instanceId = moduleInstance.getModuleId();
        // Only the persisted data is removed here; the loaded module and its in-memory instances
        // are not changed by this method.
        getPersistenceHandler().deleteModuleInstance(moduleId, instanceId);
    }

    @Override
    public void deleteModuleInstance(String moduleId, String instanceId) throws ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("deleteModuleInstance moduleId={}, instanceId={}", moduleId, instanceId);
        getPersistenceHandler().deleteModuleInstance(moduleId, instanceId);
    }

    @Override
    public Map<String, Module> getLoadedModules() {
        synchronized (ACCESS_MODULES_LOCK) {
            // Returns a copy, so callers can iterate or keep it without holding the lock and
            // without seeing later loads or unloads.
            return new HashMap<>(this.modules);
        }
    }

    @Override
    public Map<String, Module> getAllModules() {
        synchronized (ACCESS_MODULES_LOCK) {
            Map<String, Module> allModules = new HashMap<>();
            allModules.putAll(this.modules);
            // Queued modules are put after the loaded ones, so if an id is both loaded and queued,
            // the queued object ends up in the result.
            for (Module moduleFromQueue : this.moduleLoadQueue) {
                allModules.put(moduleFromQueue.getModuleId(), moduleFromQueue);
            }
            return allModules;
        }
    }

    @Override
    public Module getModule(String moduleId) {
        synchronized (ACCESS_MODULES_LOCK) {
            // Returns null for an id that is not loaded, including modules that are only waiting
            // in the queue.
            return modules.get(moduleId);
        }
    }

    @Override
    @NotNull
    public Module getModuleById(String moduleId) throws ModuleNotFoundException {
        synchronized (ACCESS_MODULES_LOCK) {
            Module result = modules.get(moduleId);
            if (result == null) {
                throw new ModuleNotFoundException(moduleId);
            }
            return result;
        }
    }

    @Override
    @NotNull
    public <T> T getModuleByClass(Class<T> clazz) throws ModuleNotFoundException {
        synchronized (ACCESS_MODULES_LOCK) {
            // Returns the first match in the map's iteration order; if several loaded modules are
            // instances of clazz, which one comes back is not fixed.
            for (Module module : this.modules.values()) {
                if (clazz.isInstance(module)) {
                    return clazz.cast(module);
                }
            }
            throw new ModuleNotFoundException(clazz.getName());
        }
    }

    @Override
    @Deprecated(since = "4.0.0", forRemoval = true)
    public ModuleConfiguration getModuleConfiguration(String moduleId) {
        // The module must be loaded: getModule returns null otherwise, and calling
        // getConfiguration on it then throws a NullPointerException.
        return this.getModule(moduleId).getConfiguration();
    }

    @Override
    public Map<String, ModuleConfiguration> getModuleInstanceConfiguration(InstantiableModule module) throws SettingException, ServiceNotFoundException, OpenSearchRelatedException {
        LOGGER.info("getModuleInstanceConfiguration: {}", module.getModuleId());
        Map<String, ModuleConfiguration> result = new HashMap<String, ModuleConfiguration>();
        ModuleConfigurationPersistenceHandler persistenceHandler = getPersistenceHandler();
        String moduleId = module.getModuleId();

        // Nothing is cached. Every call reads the instance ids and then, per instance, its
        // settings and, only when the module uses instance types, its stored type. Otherwise the
        // type is "none". The result is keyed by instance id.
        Set<String> instanceIDs = persistenceHandler.readModuleInstanceIDs(moduleId);
        for (String instanceId : instanceIDs) {
            Map<String, Setting> instanceSettings = persistenceHandler.readModuleSettings(moduleId, instanceId);
            String instanceType = module.usesInstanceTypes() ? persistenceHandler.readInstanceType(moduleId, instanceId) : "none";
            result.put(
                    instanceId,
                    new ModuleConfigurationImpl(module, instanceId, instanceType, instanceSettings, this));
        }
        return result;
    }

    /**
     * These three module classes skip the license and base-module checks when loading, and the
     * license-expired handler leaves them loaded.
     */
    public static boolean isCantLiveWithoutModule(Module module) {
        return module instanceof CoreModule
                || module instanceof BackendConnectionsModule
                || module instanceof ReplicationModule;
    }

    /**
     * Looks up the two ids directly in the map, so the caller must hold ACCESS_MODULES_LOCK.
     */
    private boolean areAllMandatoryBaseModulesLoaded() {
        return modules.get("_core") != null &&
                modules.get("backendconnection") != null;
    }

    @Override
    public void loadModule(Module module) throws SettingException, ServiceNotFoundException {
        // When the module is only queued, the inner call returns null, so no event is fired and
        // the queue is not drained. After a real load the queue is drained, because the new module
        // may be one of the base modules the queued ones were waiting for.
        LOGGER.debug("loadModule : {}", module.getModuleId());
        Module loadedModule = null;
        synchronized (ACCESS_MODULES_LOCK) {
            loadedModule = notSycnhronized_loadModule(module);
        }
        if (loadedModule != null) {
            fireBackendModuleLoadedEvent(module);
            loadQueuedModules();
        }
    }

    private void loadQueuedModules() {
        // The license check runs before taking the lock and the base-module check inside it. Each
        // failing precondition, including an absent license service, just logs and returns,
        // leaving the queue as it was.
        LOGGER.debug("loadQueuedModules");
        try {
            if (!licenseServiceTracker.getService().isLicenseSet()) {
                LOGGER.info("Cannot load the queued modules until a license is set.");
                return;
            }
            synchronized (ACCESS_MODULES_LOCK) {
                if (!areAllMandatoryBaseModulesLoaded()) {
                    LOGGER.info("Cannot load the queued modules until all mandatory base modules are loaded.");
                    return;
                }
            }
        } catch (ServiceNotFoundException ex) {
            LOGGER.info("Cannot load the queued modules until the license service is available.");
            return;
        }
        List<Module> loadedModules = new ArrayList<>();
        synchronized (ACCESS_MODULES_LOCK) {
            // Each queued module is tried separately, and an exception from one is logged so the
            // rest still get their turn. For example, with A and B queued, A loading and B
            // throwing, only A leaves the queue and only A gets a loaded event.
            for (Module queuedModule : this.moduleLoadQueue) {
                try {
                    Module loadedModule = notSycnhronized_loadModule(queuedModule);
                    if (loadedModule != null) {
                        LOGGER.info("Loaded the queued module: {}", loadedModule.getModuleId());
                        loadedModules.add(loadedModule);
                    }
                } catch (Exception ex) {
                    LOGGER.error("Failed to load the queued module: '{}'", queuedModule.getModuleId(), ex);
                }
            }
            // Only the loaded modules leave the queue; one that threw or was queued again stays and
            // is tried again on the next license change or module load.
            this.moduleLoadQueue.removeAll(loadedModules);
        }
        // Loaded events are fired after the lock is released, in the order the modules were
        // loaded.
        for (Module loadedModule : loadedModules) {
            fireBackendModuleLoadedEvent(loadedModule);
        }
    }

    /**
     * Loads a module into the BPC Framework.
     * param module
     *      The module instance.
     * return
     *      Returns the loaded module or null if it could not be loaded.
     */
    private Module notSycnhronized_loadModule(Module module) throws SettingException, ServiceNotFoundException {
        // The caller must hold ACCESS_MODULES_LOCK. The three essential module classes bypass both
        // checks, so "_core" and "backendconnection" can load before any license exists. A return
        // of null means the module was queued, and an exception means it was neither loaded nor
        // queued.
        LOGGER.debug("notSycnhronized_loadModule : {}", module.getModuleId());
        if (!isCantLiveWithoutModule(module)) {
            if (!licenseServiceTracker.getService().isLicenseSet()) {
                LOGGER.warn("Due to missing license (at the moment) the '{}' module gets added to a queue until a license is set.", module.getModuleId());
                this.moduleLoadQueue.add(module);
                return null;
            }

            if (!areAllMandatoryBaseModulesLoaded()) {
                LOGGER.warn("The '{}' module gets added to a queue until all mandatory base modules are loaded.", module.getModuleId());
                this.moduleLoadQueue.add(module);
                return null;
            }
        }

        // The module is registered before its configuration is read and persisted, and leaves
        // the map again when one of the next steps throws.
        this.modules.put(module.getModuleId(), module);
        try {
            // Reading the stored settings, saving them back and attaching the result to the module
            // must all succeed for the module to count as loaded.
            ModuleConfiguration moduleConfig = loadModuleConfiguration(module);
            moduleConfig = manageConfigurationPersistence(module, moduleConfig);
            module.setConfiguration(moduleConfig);
        } catch (Exception ex) {
            this.modules.remove(module.getModuleId());
            throw ex;
        }
        LOGGER.info("ready loadModule : {}", module.getModuleId());
        return module;
    }

    /**
     * Reads the settings stored for the module itself, under the "noinstance" id for a plain
     * module, and wraps them with this manager as the configuration's callback.
     */
    private ModuleConfiguration loadModuleConfiguration(Module module) throws SettingException, ServiceNotFoundException {
        LOGGER.debug("loadModuleConfiguration module={}", module.getModuleId());
        Map<String, Setting> moduleSettings = readModuleSettings(module);
        return new ModuleConfigurationImpl(module, moduleSettings, this);
    }

    public ModuleConfiguration loadModuleInstanceConfiguration(InstantiableModule instantiableModule, String instanceId, String instanceType) throws SettingException, ServiceNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.debug("loadModuleInstanceConfiguration instantiableModule={}, instanceId={}, instanceType={}", instantiableModule, instanceId, instanceType);
        Map<String, Setting> moduleInstanceSettings = this.readModuleSettings(instantiableModule, instanceId);
        // Both a null map and an empty map count as a missing instance, so an instance stored
        // without any settings cannot be loaded through this method.
        if (moduleInstanceSettings == null || moduleInstanceSettings.isEmpty()) {
            throw new ModuleInstanceNotFoundException(instantiableModule.getModuleId(), instanceId);
        }
        return new ModuleConfigurationImpl(instantiableModule, instanceId, instanceType, moduleInstanceSettings, this);
    }

    /**
     * Same steps as the load path but without touching the map or the queue and without taking the
     * lock, so callers decide the locking.
     */
    private void reloadModule(Module module) throws SettingException, ServiceNotFoundException {
        LOGGER.info("reloadModule: {}", module.getModuleId());
        ModuleConfiguration moduleConfig = loadModuleConfiguration(module);
        moduleConfig = manageConfigurationPersistence(module, moduleConfig);
        module.setConfiguration(moduleConfig);
    }

    /**
     * This method is used to reload all modules in the current BPC Framework instance.
     */
    @Override
    public void reloadAllModules() throws SettingException, ServiceNotFoundException {
        LOGGER.info("reloadAllModules");
        List<Module> reloadedModules = new ArrayList<>();
        // Requires a loaded "_core" module that is a CoreModule: without it, reloadModule receives
        // null, and the later cast would fail. If any reload throws, the loop stops, the modules
        // already reloaded keep their new configurations, and no reloaded events are fired at all.
        synchronized (ACCESS_MODULES_LOCK) {
            // Start with the core module, then reload the other modules:
            Module coreModule = this.modules.get("_core");
            reloadModule(coreModule);
            reloadedModules.add(coreModule);
            for (Module module : modules.values()) {
                // The skip compares case-insensitively, while the lookup above uses the exact key
                // "_core".
                if (!"_core".equalsIgnoreCase(module.getModuleId())) {
                    reloadModule(module);
                    reloadedModules.add(module);
                }
            }
            ((CoreModule) coreModule).refreshIdentityProvider();
        }
        for (Module reloadedModule : reloadedModules) {
            this.fireBackendModuleReloadedEvent(reloadedModule);
        }
    }

    @Override
    public ModuleConfiguration manageConfigurationPersistence(Module module, ModuleConfiguration moduleConfiguration) throws SettingException {
        LOGGER.info("manageConfigurationPersistence {} - {}", module, moduleConfiguration);
        ModuleConfiguration managedConfig;
        // A configuration of another type is rebuilt as a ModuleConfigurationImpl from its
        // settings, so the returned object always has this manager as its callback. Callers must
        // use the returned object rather than the one they passed in.
        if (moduleConfiguration instanceof ModuleConfigurationImpl) {
            managedConfig = moduleConfiguration;
        } else {
            managedConfig = new ModuleConfigurationImpl(module, moduleConfiguration.getSettings(), this);
        }
        try {
            // All settings of the configuration are written in one call. An absent service is
            // turned into a SettingException with the SERVICE_NOT_FOUND code and the original
            // message under "error".
            getPersistenceHandler().saveSettings(managedConfig.getSettings().values());

            return managedConfig;
        } catch (ServiceNotFoundException ex) {
            throw new SettingException(BpcErrorCode.SERVICE_NOT_FOUND, "Failed to get the required services.", 
                                        MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    private void unloadAllModules() {
        LOGGER.info("unloadAllModules");
        List<Module> unloadedModules = new ArrayList<>();
        synchronized (ACCESS_MODULES_LOCK) {
            // Iterates over a copy because each successful unload removes its entry from the map.
            // Modules waiting in the queue are left there.
            for (Module module : new ArrayList<>(this.modules.values())) {
                Module unloadedModule = notSycnhronized_unloadModule(module);
                if (unloadedModule != null) {
                    unloadedModules.add(module);
                }
            }
        }
        for (Module unloadedModule : unloadedModules) {
            fireBackendModuleUnloadedEvent(unloadedModule);
        }
    }

    @Override
    public void unloadModule(Module module) {
        LOGGER.info("unloadModule module={}", module);
        Module unloadedModule;
        // An event is fired only when the module was actually loaded and destroyed without error.
        synchronized (ACCESS_MODULES_LOCK) {
            unloadedModule = notSycnhronized_unloadModule(module);
        }
        if (unloadedModule != null) {
            fireBackendModuleUnloadedEvent(module);
        }
    }

    private Module notSycnhronized_unloadModule(Module module) {
        LOGGER.info("notSycnhronized_unloadModule module={}", module);
        // Returns null for a null module, for one that is not loaded, and for one whose destroy
        // threw. Because destroy runs before the map removal, a module whose destroy fails stays
        // registered as loaded.
        if (module != null) {
            try {
                if (!modules.containsKey(module.getModuleId())) {
                    // A module still waiting in the queue leaves it, so it is not loaded later.
                    this.moduleLoadQueue.remove(module);
                    LOGGER.info("The module '{}' is already unloaded.", module);
                    return null;
                }
                module.destroy();
                modules.remove(module.getModuleId());
                return module;
            } catch (Exception ex) {
                LOGGER.error("Failed to unload the module: {}", module, ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public Map<Module, List<ModuleInstance>> getModulesAndModuleInstancesForUserSession(String onlyForThisModuleId, UserSession userSession) {
        // A null session yields null rather than an empty map. A null module id means every loaded
        // module is considered, and each must pass the session's load right. Modules that are not
        // instantiable map to an empty list.
        if (userSession == null) {
            return null;
        }
        Map<Module, List<ModuleInstance>> result = new HashMap<>();
        synchronized (ACCESS_MODULES_LOCK) {
            for (Module module : modules.values()) {
                String moduleId = module.getModuleId();
                if ((onlyForThisModuleId == null || onlyForThisModuleId.equals(moduleId)) && userSession.hasLoadModuleRight(moduleId)) {
                    List<ModuleInstance> instances = new ArrayList<>();
                    if (module instanceof InstantiableModule) {
                        InstantiableModule instantiableModule = (InstantiableModule) module;
                        // The module's instance lookup runs while the static lock is held, so it
                        // blocks every other load, unload or lookup on this manager for its
                        // duration.
                        instances.addAll(instantiableModule.getUseableModuleInstances(userSession));
                    }
                    result.put(module, instances);
                }
            }
        }
        return result;
    }

    @Override
    public void updated(Dictionary properties) throws ConfigurationException {
    }

    @Override
    @NotNull
    public Set<String> readModuleInstanceIDs(String moduleId, String instanceType) throws ServiceNotFoundException, OpenSearchRelatedException {
        // Passes straight through to a fresh persistence handler; the instance type narrows the
        // ids returned.
        LOGGER.debug("readModuleInstanceIDs moduleId={}, instanceType={}", moduleId, instanceType);
        return getPersistenceHandler().readModuleInstanceIDs(moduleId, instanceType);
    }

    @Override
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId, String instanceType) throws ServiceNotFoundException, SettingException {
        LOGGER.info("readModuleSettings moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);
        return getPersistenceHandler().readModuleSettings(moduleId, instanceId, instanceType);
    }

    @Override
    public Map<String, Setting> readModuleSettings(String moduleId, String instanceId) throws ServiceNotFoundException, SettingException {
        LOGGER.info("readModuleSettings moduleId={}, instanceId={}", moduleId, instanceId);
        return getPersistenceHandler().readModuleSettings(moduleId, instanceId);
    }

    /**
     * Not an interface method: it reads the stored settings of one instance of the given module by
     * that module's id.
     */
    public Map<String, Setting> readModuleSettings(InstantiableModule instantiableModule, String instanceId) throws ServiceNotFoundException, SettingException {
        LOGGER.info("readModuleSettings instantiableModule={}, instanceId={}", instantiableModule, instanceId);
        return getPersistenceHandler().readModuleSettings(instantiableModule.getModuleId(), instanceId);
    }

    @Override
    public Map<String, Setting> readModuleSettings(Module module) throws ServiceNotFoundException, SettingException {
        LOGGER.info("readModuleSettings module={}", module);
        String moduleId;
        String instanceId;
        // A module instance is stored under its parent's id with its own id as the instance id,
        // and a plain module is stored under its own id with the fixed instance id "noinstance".
        if (module instanceof ModuleInstance) {
            ModuleInstance moduleInstance = (ModuleInstance) module;
            moduleId = moduleInstance.getParentModule().getModuleId();
            instanceId = module.getModuleId();
        } else {
            moduleId = module.getModuleId();
            instanceId = "noinstance";
        }

        return getPersistenceHandler().readModuleSettings(moduleId, instanceId);
    }

    @Override
    public void onSettingRemoved(Setting setting, ModuleConfiguration initiatedByModuleConfiguration) throws SettingException {
        LOGGER.debug("onSettingRemoved setting=..., initiatedByModuleConfiguration=...");
        try {
            // Only the stored setting is deleted. Unlike an add or update, no moduleUpdated event
            // is sent for a removal.
            getPersistenceHandler().deleteSetting(setting);
        } catch (ServiceNotFoundException ex) {
            throw new SettingException(BpcErrorCode.SERVICE_NOT_FOUND, "Failed to get the required services.", 
                                        MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    @Override
    public void onSettingAddedOrUpdated(Setting setting, ModuleConfiguration initiatedByModuleConfiguration) throws SettingException {
        LOGGER.debug("onSettingAddedOrUpdated setting=..., initiatedByModuleConfiguration=...");
        try {
            // The event is sent only when the handler reports true for the save; a false result
            // persists nothing further and stays silent.
            if (getPersistenceHandler().saveSetting(setting)) {
                fireModuleUpdatedEventForCreatedOrUpdatedSetting(setting);
            }

        } catch (ServiceNotFoundException ex) {
            throw new SettingException(BpcErrorCode.SERVICE_NOT_FOUND, "Failed to get the required services.", 
                                        MapUtil.mapOf("error", ex.getMessage()), ex);
        }
    }

    /**
     * Sends a <code>moduleUpdated</code> event for the given <code>setting</code>.
     *
     * @param setting
     *      The setting to put into the expected event data.
     */
    private void fireModuleUpdatedEventForCreatedOrUpdatedSetting(Setting setting) {
        LOGGER.info("fireModuleUpdatedEventForCreatedOrUpdatedSetting setting={}", setting);
        // A null setting is ignored. A null instance type is sent as "none". The setting itself
        // goes into the payload only after being passed as a one-element list through
        // MaskPasswords, and any send failure is only logged.
        if (setting != null) {
            String moduleId = setting.getModuleId();
            String instanceId = setting.getInstanceId();
            String instanceType = setting.getInstanceType();
            String settingName = setting.getName();
            LOGGER.info("Sending moduleUpdated Event for created/updated setting: name={}, moduleId={}, instanceId={}, instanceType={}", settingName, moduleId, instanceId, instanceType);
            try {
                this.eventManagerTracker.getService().fireEvent(
                        "de/solnotor/bpc/core/Configuration/moduleUpdated",
                        MapUtil.mapOf(
                                "moduleId", moduleId,
                                "moduleInstanceId", instanceId,
                                "moduleInstanceType", instanceType == null ? "none" : instanceType,
                                "settingName", settingName,
                                "setting", new MaskPasswords().maskPasswords(Arrays.asList(setting))
                        )
                );
            } catch (Exception ex) {
                LOGGER.error("Failed to send moduleUpdated event for the setting:{}", setting, ex);
            }
        }
    }

    /**
     * Sends for each new or updated Setting in <code>newConfiguration</code> and not in <code>oldConfiguration</code>
     * a <code>moduleUpdated</code> event.
     *
     * @param oldConfiguration
     *      The old module configuration (before the update).
     * @param newConfiguration
     *      The new module configuration (the already applied updates) object.
     */
    private void fireModuleUpdatedEventsForCreatedOrUpdatedSettings(ModuleConfiguration oldConfiguration, ModuleConfiguration newConfiguration) {
        LOGGER.info("fireModuleUpdatedEventsForCreatedOrUpdatedSettings oldConfiguration=..., newConfiguration=...");
        // With no old configuration, every setting of the new one counts as created and gets its
        // own event.
        if (oldConfiguration == null) {
            for (Setting setting : newConfiguration.getSettings().values()) {
                fireModuleUpdatedEventForCreatedOrUpdatedSetting(setting);
            }
        } else {
            Map<String, Setting> oldSettings = oldConfiguration.getSettings();
            Map<String, Setting> newSettings = newConfiguration.getSettings();

            // Only names present in the new configuration are checked, so a setting that exists
            // only in the old one produces no event. For example, old {a, b} and new {a, b'} where
            // b changed send one event, for b'.
            for (String settingName : newSettings.keySet()) {
                try {
                    Setting oldSetting = oldSettings.get(settingName);
                    Setting newSetting = newSettings.get(settingName);
                    if (ModuleConfigurationPersistenceHandler.settingsAreDifferent(oldSetting, newSetting)) {
                        fireModuleUpdatedEventForCreatedOrUpdatedSetting(newSetting);
                    }
                } catch (SettingException ex) {
                    LOGGER.error("Failed to fire a settings created or updated event.", ex);
                }
            }
        }
    }

    public void handleOpenSearchBpcPluginBroadcastWebsocketMessage(BroadcastWebsocketMessage broadcastWebsocketMessage) {
        LOGGER.info("handleOpenSearchBpcPluginBroadcastWebsocketMessage broadcastWebsocketMessage={}", broadcastWebsocketMessage);
        try {
            // The message type is matched by the enum constant name, and the data values are cast
            // to String. Unknown types are ignored. Every Throwable, including a failed cast or an
            // error from a handler, is logged and swallowed, so one bad message does not reach the
            // websocket caller.
            Map<String, Object> data = broadcastWebsocketMessage.getData();
            if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleInstanceDeleted.name())) {
                onBroadcastMessageModuleInstanceDeleted(
                        (String) data.get("moduleId"),
                        (String) data.get("moduleInstanceId"));
            } else if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleInstanceUpdated.name())) {
                onBroadcastMessageModuleInstanceUpdated(
                        (String) data.get("moduleId"),
                        (String) data.get("moduleInstanceId"),
                        (String) data.get("moduleInstanceType"));
            } else if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleInstanceCreated.name())) {
                onBroadcastMessageModuleInstanceCreated(
                        (String) data.get("moduleId"),
                        (String) data.get("moduleInstanceId"),
                        (String) data.get("moduleInstanceType"));

            } else if (broadcastWebsocketMessage.isType(BroadcastImpl.BroadcastType.ModuleUpdated.name())) {
                onBroadcastMessageModuleUpdated(
                        (String) data.get("moduleId"));
            }
        } catch (Throwable t) {
            LOGGER.error("Could not process the broadcast websocket message: {}", broadcastWebsocketMessage, t);
        }

    }

    /**
     * The module must be loaded, otherwise getModuleById throws. The instance is looked up with
     * getModuleInstanceById, told to delete itself, and the module is then notified. No
     * moduleUpdated events are sent for a deletion.
     */
    private void onBroadcastMessageModuleInstanceDeleted(String moduleId, String instanceId) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException {
        LOGGER.info("onBroadcastMessageModuleInstanceDeleted moduleId={}, instanceId={}", moduleId, instanceId);
        Module module = getModuleById(moduleId);
        if (!(module instanceof InstantiableModule)) {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(instanceId);
        moduleInstance.deleteInstance();
        instantiableModule.moduleInstanceDeleted(moduleInstance);
    }

    private void onBroadcastMessageModuleInstanceUpdated(String moduleId, String instanceId, String instanceType) throws ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceNotFoundException, ModuleConfigurationNotFoundException, SettingException, ServiceNotFoundException {
        LOGGER.info("onBroadcastMessageModuleInstanceUpdated moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);
        Module module = getModuleById(moduleId);
        if (!(module instanceof InstantiableModule)) {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        ModuleInstance moduleInstance = instantiableModule.getModuleInstanceById(instanceId);
        // The new configuration is read from the index before anything changes, so if reading
        // fails the instance keeps its old configuration. The old configuration is captured before
        // the swap so the diff can find the changed settings.
        ModuleConfiguration moduleInstanceConfiguration = loadModuleInstanceConfiguration(instantiableModule, instanceId, instanceType);
        ModuleConfiguration oldModuleInstanceConfiguration = moduleInstance.getConfiguration();
        moduleInstance.setConfiguration(moduleInstanceConfiguration);
        instantiableModule.moduleInstanceUpdated(moduleInstance);
        fireModuleUpdatedEventsForCreatedOrUpdatedSettings(oldModuleInstanceConfiguration, moduleInstanceConfiguration);
    }

    private void onBroadcastMessageModuleInstanceCreated(String moduleId, String instanceId, String instanceType) throws LicenseException, ModuleNotFoundException, ModuleNotInstantiableException, ModuleInstanceExistsAlreadyException, ModuleInstanceCreateException, ModuleConfigurationNotFoundException, SettingException, ServiceNotFoundException, ModuleInstanceNotFoundException {
        LOGGER.info("onBroadcastMessageModuleInstanceCreated moduleId={}, instanceId={}, instanceType={}", moduleId, instanceId, instanceType);
        Module module = getModuleById(moduleId);
        if (!(module instanceof InstantiableModule)) {
            throw new ModuleNotInstantiableException(moduleId, instanceId);
        }
        InstantiableModule instantiableModule = (InstantiableModule) module;
        // Uses getModuleInstance, whose non-null result means the instance already exists here,
        // which is treated as an error rather than a reason to update it.
        ModuleInstance moduleInstance = instantiableModule.getModuleInstance(instanceId);
        if (moduleInstance != null) {
            throw new ModuleInstanceExistsAlreadyException(moduleId, instanceId);
        }

        ModuleConfiguration moduleInstanceConfiguration = loadModuleInstanceConfiguration(instantiableModule, instanceId, instanceType);
        moduleInstance = instantiableModule.createModuleInstance(instanceId, instanceType, moduleInstanceConfiguration);
        instantiableModule.moduleInstanceCreated(moduleInstance);
        // Passing null as the old configuration makes every setting of the new instance produce a
        // moduleUpdated event.
        fireModuleUpdatedEventsForCreatedOrUpdatedSettings(null, moduleInstanceConfiguration);
    }

    private void onBroadcastMessageModuleUpdated(String moduleId) throws ModuleNotFoundException, SettingException, ServiceNotFoundException {
        LOGGER.info("onBroadcastMessageModuleUpdated moduleId={}", moduleId);
        // Only a loaded module is refreshed. Its configuration is re-read from the index but not
        // saved back, and events are sent for settings that differ from the previous
        // configuration.
        Module module = getModuleById(moduleId);
        ModuleConfiguration moduleConfiguration = loadModuleConfiguration(module);
        ModuleConfiguration oldModuleConfiguration = module.getConfiguration();
        module.setConfiguration(moduleConfiguration);
        fireModuleUpdatedEventsForCreatedOrUpdatedSettings(oldModuleConfiguration, moduleConfiguration);
    }

}
