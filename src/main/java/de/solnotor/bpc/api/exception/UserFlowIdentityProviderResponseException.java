package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when the callback of a user flow identity provider carries an error response. The
 * parameters of the response are kept as details under their names.
 */
public class UserFlowIdentityProviderResponseException extends SystemException {
    public UserFlowIdentityProviderResponseException(String error, String errorDescription, String errorUri, String state) {
        // Details use the response parameter names (error, error_description, error_uri, state),
        // so the message placeholders use them too.
        super(BpcErrorCode.IDENTITY_PROVIDER_ERROR_RESPONSE,
                "The identity provider responded with the error '${error}': ${error_description}",
                MapUtil.mapOf("error", error, "error_description", errorDescription, "error_uri", errorUri, "state", state));
    }
}
