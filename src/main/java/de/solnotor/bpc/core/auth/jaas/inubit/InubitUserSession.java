/*
 * Builds a user session straight from the identity server's login answer, keeping the server's
 * session id and the user's details. Group, role and right names become organisation, role and
 * right objects; all groups are active, there are no inactive organisations and the principal map
 * is empty.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.core.auth.IdentityProviderInstanceType;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A session the remote identity server issued; it keeps the server's session id, so the JAAS
 * provider can check it against the server. Without an expiration date in the response, the
 * session expires after the default session expiration.
 */
public class InubitUserSession extends UserSessionImpl {

    public InubitUserSession(LoginResponse loginResponse) {
        super(loginResponse.getSessionId(),
                loginResponse.getUserName(),
                loginResponse.getFirstName(),
                loginResponse.getLastName(),
                loginResponse.getEmail(),
                getExpirationDate(loginResponse),
                convert(loginResponse.getGroups(), OrganisationFactory::getOrganisation),
                Collections.<InactiveOrganisation>emptySet(),
                convert(loginResponse.getRoles(), RolesFactory::getRole),
                convert(loginResponse.getRights(), RightFactory::getRight),
                new HashMap<>());
    }

    private static Date getExpirationDate(LoginResponse loginResponse) {
        // A date sent by the server wins, even when it already lies in the past.
        if (loginResponse.getExpirationDate() != null) return loginResponse.getExpirationDate();
        // Otherwise the session ends the default number of minutes from now, in local time.
        return Timestamp.valueOf(LocalDateTime.now().plusMinutes(IdentityProviderInstanceType.DEFAULT_VALUE_SETTING_IDENTITY_PROVIDER_SESSION_EXPIRATION_MINUTES));
    }

    /**
     * Turns names into objects through the factory; duplicates collapse in the set as far as the
     * objects' equality allows, and a null list gives an empty set.
     */
    private static <T> Set<T> convert(List<String> names, Function<String, T> factory) {
        Set<T> result = new HashSet<>();
        if (names != null) {
            for (String name : names) {
                result.add(factory.apply(name));
            }
        }
        return result;
    }
}
