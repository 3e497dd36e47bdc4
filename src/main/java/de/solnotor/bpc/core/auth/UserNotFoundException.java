package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when the identity provider does not know the requested user.
 */
public class UserNotFoundException extends IdentityManagerException {
    public UserNotFoundException(String userId) {
        // The placeholder ${user} matches the key "user" in the parameter map. No cause is passed.
        super(CoreErrorCode.USER_NOT_FOUND, "User '${user}' not found.", MapUtil.mapOf("user", userId), null);
    }
}
