/*
 * Translates between exceptions and JSON error responses in both directions. responseForException
 * picks an error code, takes its HTTP status and wraps the code name, message and details in an
 * ErrorResponse. asMap turns such a response entity back into a map.
 * createSystemExceptionFromErrorResponse rebuilds a SystemException from a map by looking up the
 * code name among the given error code enums. The service holds no state besides its bundle
 * context.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.BpcService;
import de.solnotor.bpc.api.ErrorCode;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Makes {@link ErrorResponse}s of exceptions: a {@link SystemException} answers with the HTTP
 * status of its error code, an IllegalArgumentException (invalid input) with 400, every other
 * exception with 500 and the code UNEXPECTED.
 */
public class ErrorResponseServiceImpl implements ErrorResponseService, BpcService {

    private static final Logger LOGGER = LogManager.getLogger(ErrorResponseServiceImpl.class);

    private final BundleContext bundleContext;

    public ErrorResponseServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public void shutdownService() {
        LOGGER.info("shutdownService");
    }

    @Override
    public Response responseForException(Exception exception) {
        ErrorCode errorCode;
        Map<String, Object> details;
        // A SystemException without an error code skips this branch and is handled by the checks
        // below.
        if (exception instanceof SystemException && ((SystemException) exception).getErrorCode() != null) {
            errorCode = ((SystemException) exception).getErrorCode();
            details = ((SystemException) exception).getDetails();
        } else if (exception instanceof IllegalArgumentException) {
            errorCode = BpcErrorCode.VALIDATION_INVALID_INPUT;
            details = null;
        } else {
            errorCode = CoreErrorCode.UNEXPECTED;
            details = null;
        }
        // Falls back to the class name; for example, a NullPointerException without a message
        // gives "java.lang.NullPointerException".
        String message = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName();
        LOGGER.debug("responseForException errorCode={}, message={}", errorCode.name(), message);
        return Response.status(errorCode.getHttpStatus())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorResponse(errorCode.name(), message, details))
                .build();
    }

    @Override
    public Map<String, Object> asMap(Response response) {
        Object entity = response.getEntity();
        // No entity gives a new empty map rather than null.
        if (entity == null) {
            return new LinkedHashMap<>();
        }
        return JsonUtil.convertPojoToMap(entity);
    }

    /**
     * An error code that none of the given enums knows becomes {@link CoreErrorCode#UNEXPECTED}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SystemException createSystemExceptionFromErrorResponse(Map<String, Object> errorResponse, List<Class<? extends ErrorCode>> errorCodeClasses) {
        String code = (String) errorResponse.get("errorCode");
        ErrorCode errorCode = CoreErrorCode.UNEXPECTED;
        // The first class with a matching constant wins, so the list order decides between enums
        // that share a name.
        for (Class<? extends ErrorCode> errorCodeClass : errorCodeClasses) {
            ErrorCode found = findErrorCode(errorCodeClass, code);
            if (found != null) {
                errorCode = found;
                break;
            }
        }
        Object details = errorResponse.get("details");
        return new SystemException(errorCode, (String) errorResponse.get("message"),
                details instanceof Map ? new LinkedHashMap<>((Map<String, Object>) details) : null);
    }

    private static ErrorCode findErrorCode(Class<? extends ErrorCode> errorCodeClass, String code) {
        ErrorCode[] constants = errorCodeClass.getEnumConstants();
        // getEnumConstants is null for a class that is not an enum, so such a class matches
        // nothing, and neither does a null code.
        if (constants == null || code == null) {
            return null;
        }
        for (ErrorCode constant : constants) {
            // Exact, case-sensitive match on the constant name.
            if (constant.name().equals(code)) {
                return constant;
            }
        }
        return null;
    }
}
