package de.solnotor.bpc.api;

/**
 * An instance of an {@link InstantiableModule}. Its module id is the instance id; its settings are
 * stored under the id of the parent module.
 */
public interface ModuleInstance extends Module {

    /**
     * The module under whose id this instance's settings are stored.
     */
    InstantiableModule getParentModule();

    String getInstanceType();

    /**
     * Releases the instance when it is deleted.
     */
    void deleteInstance();
}
