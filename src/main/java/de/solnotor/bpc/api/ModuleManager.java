package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads and unloads the BPC modules, persists their settings in the "bpc-configuration" index and
 * holds the setting validators and connection testers.
 */
public interface ModuleManager {

    /**
     * @return the model version of the "bpc-configuration" index
     */
    int getModelVersionOfBpcConfigurationIndex() throws ServiceNotFoundException;

    List<SettingValidator> getSettingValidators();

    void setSettingValidator(SettingValidator settingValidator);

    void removeSettingValidator(SettingValidator settingValidator);

    /**
     * Invalid settings throw ValidationException; the returned list only holds warnings for the
     * frontend.
     */
    List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException;

    List<FrontendWarningException> validateModuleSettings(String moduleId, Settings existingSettings, Settings settings) throws ValidationException;

    /**
     * Same as validateModuleSettings, but for the settings of one instance of the module.
     */
    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, Collection<? extends Setting> settings) throws ValidationException;

    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Settings existingSettings, Settings settings) throws ValidationException;

    List<ConnectionTester> getConnectionTesters();

    void setConnectionTester(ConnectionTester connectionTester);

    void removeConnectionTester(ConnectionTester connectionTester);

    /**
     * Throws NoSuitableConnectionTesterFoundException when none of the registered testers can test
     * the instance.
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws NoSuitableConnectionTesterFoundException, ConnectionTestException;

    /**
     * Deletes the persisted settings of the module instance.
     */
    void deleteModuleInstance(ModuleInstance moduleInstance) throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Same as deleteModuleInstance(ModuleInstance), with the instance named by module id and
     * instance id.
     */
    void deleteModuleInstance(String moduleId, String instanceId) throws ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * @return the loaded modules by id
     */
    Map<String, Module> getLoadedModules();

    /**
     * @return the loaded modules and the ones queued for loading, by id
     */
    Map<String, Module> getAllModules();

    /**
     * @return the loaded module or null
     */
    Module getModule(String moduleId);

    /**
     * Unlike getModule, an unknown or unloaded id throws instead of returning null.
     */
    Module getModuleById(String moduleId) throws ModuleNotFoundException;

    <T> T getModuleByClass(Class<T> clazz) throws ModuleNotFoundException;

    /**
     * @deprecated Use getModuleById(moduleId).getConfiguration()
     */
    @Deprecated(since = "4.0.0", forRemoval = true)
    ModuleConfiguration getModuleConfiguration(String moduleId);

    /**
     * @return the persisted configurations of the module's instances, by instance id
     */
    Map<String, ModuleConfiguration> getModuleInstanceConfiguration(InstantiableModule module) throws SettingException, ServiceNotFoundException, OpenSearchRelatedException;

    void loadModule(Module module) throws SettingException, ServiceNotFoundException;

    void reloadAllModules() throws SettingException, ServiceNotFoundException;

    /**
     * Persists the configuration of the module.
     *
     * @return the configuration that reports later setting changes to the persistence
     */
    ModuleConfiguration manageConfigurationPersistence(Module module, ModuleConfiguration moduleConfiguration) throws SettingException;

    void unloadModule(Module module);

    /**
     * @param onlyForThisModuleId a module id or null for all modules
     * @return the modules the session may load, with the instances it may use
     */
    Map<Module, List<ModuleInstance>> getModulesAndModuleInstancesForUserSession(String onlyForThisModuleId, UserSession userSession);

    Set<String> readModuleInstanceIDs(String moduleId, String instanceType) throws ServiceNotFoundException, OpenSearchRelatedException;

    Map<String, Setting> readModuleSettings(String moduleId, String instanceId, String instanceType) throws ServiceNotFoundException, SettingException;

    Map<String, Setting> readModuleSettings(String moduleId, String instanceId) throws ServiceNotFoundException, SettingException;

    Map<String, Setting> readModuleSettings(Module module) throws ServiceNotFoundException, SettingException;
}
