package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a module instance is to be created under an ID that is already taken.
 */
public class ModuleInstanceExistsAlreadyException extends SystemException {
    public ModuleInstanceExistsAlreadyException(String moduleId, String moduleInstanceId) {
        // Both ids are kept as details, so the taken instance id is known without reading the
        // message.
        super(BpcErrorCode.MODULE_INSTANCE_EXISTS_ALREADY,
                "The instance '${moduleInstanceId}' of the module '${moduleId}' exists already.",
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
    }
}
