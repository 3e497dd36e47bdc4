package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.util.Map;

/**
 * Thrown when a call of the Keycloak admin API fails.
 */
public class KeycloakException extends IdentityManagerException {
    public KeycloakException(String message, Map<String, Object> details) {
        // Every instance carries IDENTITY_PROVIDER_API_ERROR and no cause. The ${...} names in the
        // message are keys of details.
        super(CoreErrorCode.IDENTITY_PROVIDER_API_ERROR, message, details, null);
    }
}
