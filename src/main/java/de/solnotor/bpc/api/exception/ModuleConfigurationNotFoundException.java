/*
 * Signals a missing configuration for a module instance, identified by both the module ID and the
 * instance ID.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when the configuration of a module instance is not found.
 */
public class ModuleConfigurationNotFoundException extends SystemException {
    public ModuleConfigurationNotFoundException(String moduleId, String moduleInstanceId) {
        // Both IDs go into details under keys matching the moduleId and moduleInstanceId
        // placeholders of the message.
        super(BpcErrorCode.MODULE_CONFIGURATION_NOT_FOUND,
                "Configuration of the instance '${moduleInstanceId}' of the module '${moduleId}' not found.",
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
    }
}
