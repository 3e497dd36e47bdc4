package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.ModuleConfiguration;

/**
 * A type of the instances of the {@link BackendConnectionsModule}, e.g. the identity provider.
 */
public interface BackendConnectionsInstanceType {

    /**
     * @return the instance type name the instances of this type are stored with
     */
    String getName();

    /**
     * @return the default settings of a new instance of this type
     */
    ModuleConfiguration getDefaultInstanceConfiguration(String moduleId);
}
