package de.solnotor.bpc.core.auth.keycloak;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.HttpMethod;

/**
 * Calls of the Keycloak account REST API ({host}/realms/{realm}/account), with which users
 * manage their own account using the access token of their session.
 */
public final class KeycloakAccountApi {

    private KeycloakAccountApi() {
    }

    /**
     * Sets the given attributes of the session's own account; other attributes stay.
     *
     * @param userName must be the user of the session
     * @throws KeycloakException when userName is not the user of the session or a call fails
     */
    public static void updateUserAttributes(String discoveryUrl, UserSession userSession, String userName,
                                            Map<String, List<String>> attributes)
            throws KeycloakException, IOException, ExecutionException, InterruptedException, TimeoutException, RestWebServiceClientInitException {
        String accountUrl = KeycloakAdminApi.getRealmUrl(discoveryUrl) + "/account";
        // The current account is read first, so the POST sends its fields and existing attributes
        // along with the changes.
        Map<String, Object> account = JsonUtil.jsonStringAsMap(KeycloakAdminApi.call(accountUrl, userSession, HttpMethod.GET, "", null, null));

        Object accountUserName = account.get("username");
        // The token decides which account is changed, so a name that differs, ignoring case, fails
        // before anything is sent.
        if (accountUserName == null || !accountUserName.toString().equalsIgnoreCase(userName)) {
            throw new KeycloakException("The account of user '${user}' can only be changed by the user itself.",
                    MapUtil.mapOf("user", userName));
        }

        Map<String, Object> accountAttributes = new HashMap<>();
        // If "attributes" is missing or not an object, the merge starts from an empty map.
        if (account.get("attributes") instanceof Map<?, ?> existingAttributes) {
            for (Map.Entry<?, ?> existingAttribute : existingAttributes.entrySet()) {
                accountAttributes.put(String.valueOf(existingAttribute.getKey()), existingAttribute.getValue());
            }
        }
        // A given attribute replaces the whole value list of the same name. Attributes not given
        // keep their values.
        accountAttributes.putAll(attributes);
        account.put("attributes", accountAttributes);

        KeycloakAdminApi.call(accountUrl, userSession, HttpMethod.POST, "", null, account);
    }
}
