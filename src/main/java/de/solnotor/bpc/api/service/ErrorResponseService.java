package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.SystemException;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Turns exceptions into error responses and error responses back into exceptions.
 */
public interface ErrorResponseService {

    /**
     * The entity of the built response can be read back with asMap and turned into an exception
     * again by createSystemExceptionFromErrorResponse.
     */
    Response responseForException(Exception exception);

    /**
     * The entity of an error response as a map.
     */
    Map<String, Object> asMap(Response response);

    /**
     * Rebuilds the exception of an error response given as map (see {@link #asMap(Response)}). The
     * error code of the response is looked up in the given error code enums.
     */
    SystemException createSystemExceptionFromErrorResponse(Map<String, Object> errorResponse, List<Class<? extends ErrorCode>> errorCodeClasses);
}
