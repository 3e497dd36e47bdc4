package de.solnotor.bpc.api.response;

/**
 * The configuration of a module instance as handed to the client (JSON).
 */
public interface ModuleInstanceConfig extends ModuleConfig {

    /**
     * The type the instance was created with.
     */
    String getInstanceType();
}
