package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleConfigurationNotFoundException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A module that has instances ({@link ModuleInstance}), optionally of several instance types.
 */
public interface InstantiableModule extends Module {

    /**
     * @return the instance or null if there is none with this id
     */
    ModuleInstance getModuleInstance(String instanceId);

    /**
     * Unlike getModuleInstance, an unknown id throws instead of returning null.
     */
    ModuleInstance getModuleInstanceById(String instanceId) throws ModuleInstanceNotFoundException;

    /**
     * @return the instances by their ids
     */
    Map<String, ModuleInstance> getModuleInstances();

    /**
     * @return the instances the given user session may use
     */
    List<ModuleInstance> getUseableModuleInstances(UserSession userSession);

    /**
     * Without instance types, the instance type passed to the methods below is "none".
     */
    boolean usesInstanceTypes();

    Set<String> getSupportedInstanceTypes();

    /**
     * The default settings of the instances of the given type, used like
     * {@link Module#getDefaultConfiguration()} for each instance configuration.
     *
     * @param instanceType the instance type, "none" for modules without instance types
     * @return the default settings, or null if there are none
     */
    default ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // Null by default, so instances then get no default settings.
        return null;
    }

    /**
     * Throws LicenseException when the licence does not allow an instance of this module.
     */
    ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration)
            throws LicenseException, ModuleInstanceCreateException, ModuleConfigurationNotFoundException;

    void moduleInstanceCreated(ModuleInstance moduleInstance);

    void moduleInstanceUpdated(ModuleInstance moduleInstance);

    void moduleInstanceDeleted(ModuleInstance moduleInstance);
}
