package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when an instance operation is requested for a module that has no instances.
 */
public class ModuleNotInstantiableException extends SystemException {
    public ModuleNotInstantiableException(String moduleId, String moduleInstanceId) {
        // The instance id is still passed, so the message names the instance that was asked for.
        super(BpcErrorCode.MODULE_NOT_INSTANTIABLE,
                "The module '${moduleId}' has no instances, so there is no instance '${moduleInstanceId}'.",
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
    }
}
