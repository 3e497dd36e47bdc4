package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when a required OSGi service is not available.
 */
public class ServiceNotFoundException extends SystemException {
    public ServiceNotFoundException(String serviceName) {
        // The service name is the only detail, under the key "service".
        super(BpcErrorCode.SERVICE_NOT_FOUND, "Service '${service}' not found.", MapUtil.mapOf("service", serviceName));
    }
}
