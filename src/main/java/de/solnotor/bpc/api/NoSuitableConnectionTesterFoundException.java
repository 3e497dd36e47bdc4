package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when no registered connection tester can test the given module instance.
 */
public class NoSuitableConnectionTesterFoundException extends SystemException {
    /**
     * Both ids go into the details and fill the ${moduleId} and ${moduleInstanceId} placeholders.
     */
    public NoSuitableConnectionTesterFoundException(String moduleId, String moduleInstanceId) {
        super(BpcErrorCode.CONNECTION_TESTER_NOT_FOUND,
                "No suitable connection tester found for the instance '${moduleInstanceId}' of the module '${moduleId}'.",
                MapUtil.mapOf("moduleId", moduleId, "moduleInstanceId", moduleInstanceId));
    }
}
