package de.solnotor.bpc.module;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The instances of a module, kept by instance id; access goes through the map's lock.
 */
public abstract class AbstractInstantiableModule implements InstantiableModule {

    /**
     * A plain HashMap: every read and write, in subclasses too, must synchronize on this map.
     */
    protected final Map<String, ModuleInstance> moduleInstances = new HashMap<>();

    @Override
    public ModuleInstance getModuleInstance(String instanceId) {
        synchronized (moduleInstances) {
            return moduleInstances.get(instanceId);
        }
    }

    @Override
    public ModuleInstance getModuleInstanceById(String instanceId) throws ModuleInstanceNotFoundException {
        ModuleInstance moduleInstance = getModuleInstance(instanceId);
        if (moduleInstance == null) {
            throw new ModuleInstanceNotFoundException(getModuleId(), instanceId);
        }
        return moduleInstance;
    }

    @Override
    public Map<String, ModuleInstance> getModuleInstances() {
        synchronized (moduleInstances) {
            // A copy, so callers can iterate it without the lock while instances are added or
            // removed.
            return new HashMap<>(moduleInstances);
        }
    }

    /**
     * Every instance may be used by a session that may load this module.
     */
    @Override
    public List<ModuleInstance> getUseableModuleInstances(UserSession userSession) {
        // Built from a copy taken under the lock; the list does not follow later changes.
        return new ArrayList<>(getModuleInstances().values());
    }

    /**
     * Destroys and forgets every instance.
     */
    protected void destroyModuleInstances() {
        synchronized (moduleInstances) {
            for (ModuleInstance moduleInstance : moduleInstances.values()) {
                moduleInstance.destroy();
            }
            // Cleared after the loop, because removing entries while iterating values() would
            // throw ConcurrentModificationException.
            moduleInstances.clear();
        }
    }

    /**
     * Brings the instances in line with the stored configurations: instances no longer stored are
     * deleted, the others get their stored configuration, and new ones are created with the
     * instance type the function reads from their configuration.
     */
    protected void syncModuleInstances(Map<String, ModuleConfiguration> storedConfigurations,
                                       Function<ModuleConfiguration, String> instanceTypeOf) throws Exception {
        synchronized (moduleInstances) {
            // Iterates a copy of the keys, since removing from the map while iterating its key set
            // would throw.
            for (String instanceId : new ArrayList<>(moduleInstances.keySet())) {
                if (!storedConfigurations.containsKey(instanceId)) {
                    // Removed from the map before deleteInstance, so an instance whose deletion
                    // throws is still gone from the map.
                    moduleInstances.remove(instanceId).deleteInstance();
                }
            }
            for (Map.Entry<String, ModuleConfiguration> entry : storedConfigurations.entrySet()) {
                ModuleInstance moduleInstance = moduleInstances.get(entry.getKey());
                if (moduleInstance != null) {
                    moduleInstance.setConfiguration(entry.getValue());
                } else {
                    // An exception from any creation ends the sync; instances already deleted or
                    // updated stay so.
                    createModuleInstance(entry.getKey(), instanceTypeOf.apply(entry.getValue()), entry.getValue());
                }
            }
        }
    }
}
