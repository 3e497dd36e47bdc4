package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when no module with the requested ID (or class name) is loaded.
 */
public class ModuleNotFoundException extends SystemException {
    public ModuleNotFoundException(String moduleId) {
        // The id, or class name, is kept under the key "moduleId".
        super(BpcErrorCode.MODULE_NOT_FOUND, "Module '${moduleId}' not found.", MapUtil.mapOf("moduleId", moduleId));
    }
}
