/*
 * Wraps a failure to create a module instance together with its module and instance IDs.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a module instance cannot be created.
 */
public class ModuleInstanceCreateException extends SystemException {
    public ModuleInstanceCreateException(String moduleId, String moduleInstanceId, Throwable cause) {
        // Details hold both IDs under the placeholder names used in the message, and the cause
        // stays attached as the root failure.
        super(BpcErrorCode.MODULE_INSTANCE_CREATE_FAILED,
                "Failed to create the instance '${moduleInstanceId}' of the module '${moduleId}'.",
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId), cause);
    }
}
