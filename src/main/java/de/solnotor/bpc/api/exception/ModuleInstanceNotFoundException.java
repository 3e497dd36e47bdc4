package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a module has no instance with the requested ID.
 */
public class ModuleInstanceNotFoundException extends SystemException {
    public ModuleInstanceNotFoundException(String moduleId, String moduleInstanceId) {
        // Differs from ModuleNotInstantiableException, which is thrown when the module has no
        // instances at all.
        super(BpcErrorCode.MODULE_INSTANCE_NOT_FOUND,
                "Instance '${moduleInstanceId}' of the module '${moduleId}' not found.",
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
    }
}
