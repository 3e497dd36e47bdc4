package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JSON body of an error response: the name of the error code, the message and the details of
 * the exception. Endpoints build the response with
 * {@code ErrorResponse.forException(ex).languageFrom(hh).usingTracker(tracker).build()}, which
 * hands the exception to the {@link ErrorResponseService}.
 */
public class ErrorResponse {

    private static final Logger LOGGER = LogManager.getLogger(ErrorResponse.class);

    /**
     * Error code of exceptions that carry none.
     */
    public static final String UNEXPECTED = "UNEXPECTED";

    private final String errorCode;
    private final String message;
    private final Map<String, Object> details;

    @JsonCreator
    public ErrorResponse(@JsonProperty("errorCode") String errorCode,
                         @JsonProperty("message") String message,
                         @JsonProperty("details") Map<String, Object> details) {
        this.errorCode = errorCode;
        this.message = message;
        // Null details become an empty map, so getDetails never returns null. A given map is kept
        // as it is, not copied.
        this.details = details == null ? new LinkedHashMap<>() : details;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public static Builder forException(Exception exception) {
        return new Builder(exception);
    }

    /**
     * Builds the error response of one exception.
     */
    public static class Builder {

        private final Exception exception;
        private Locale language;
        private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

        private Builder(Exception exception) {
            this.exception = exception;
        }

        /**
         * Takes the language the client asked for (its first acceptable language). The messages
         * are sent as thrown (message keys or English text); the language is logged with them.
         */
        public Builder languageFrom(HttpHeaders httpHeaders) {
            List<Locale> languages = httpHeaders == null ? null : httpHeaders.getAcceptableLanguages();
            // Only the first acceptable language is kept. Without headers or languages it stays
            // null.
            this.language = languages == null || languages.isEmpty() ? null : languages.get(0);
            return this;
        }

        public Builder usingTracker(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
            this.errorResponseServiceTracker = errorResponseServiceTracker;
            return this;
        }

        /**
         * @return the response the error response service makes of the exception; without that
         * service a 500 response with the exception's code (or {@link #UNEXPECTED})
         */
        public Response build() {
            LOGGER.debug("build exception={}, language={}", exception, language);
            // Without a tracker, or when the service is missing, the fallback below is used.
            // Exceptions thrown by the service itself are not caught here.
            if (errorResponseServiceTracker != null) {
                try {
                    return errorResponseServiceTracker.getService().responseForException(exception);
                } catch (ServiceNotFoundException ex) {
                    LOGGER.error("No error response service to build the error response of: {}", exception, ex);
                }
            }
            // The fallback status is always 500, for every code. A SystemException without an
            // error code gets UNEXPECTED.
            String code = exception instanceof SystemException && ((SystemException) exception).getErrorCode() != null
                    ? ((SystemException) exception).getErrorCode().name() : UNEXPECTED;
            // Other exceptions have no details; the constructor turns the null into an empty map.
            Map<String, Object> details = exception instanceof SystemException ? ((SystemException) exception).getDetails() : null;
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new ErrorResponse(code, exception.getMessage(), details))
                    .build();
        }
    }
}
