// Stand-in for a Keycloak server with one realm: its OpenID Connect endpoints (see OidcProviderStandIn) plus the calls of the admin REST API ({base}/admin/realms/{realm}/...: users with search and paging, create, update, delete, reset-password, their groups and effective realm and client roles; groups as a tree; realm roles; clients and their roles) and of the account REST API ({base}/realms/{realm}/account), guarded by the bearer token and its realm-management roles as Keycloak guards them, on 127.0.0.1.
package stubs.keycloak;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.nimbusds.jwt.JWTClaimsSet;
import com.sun.net.httpserver.HttpExchange;

import stubs.oidc.OidcProviderStandIn;

/**
 * The realm's fixed test user store: "kcadmin" (signs in at the authorization endpoint; realm role
 * bpcadmin, realm-management roles view-users and manage-users), "jdoe" (realm role user, client
 * role LOGGERS_ADMIN of {@value #CLIENT_ID}, group sales/emea) and "mmuster" (group support). The
 * group sales grants the realm role sales-user to its members and those of its sub groups.
 */
public class KeycloakStandIn extends OidcProviderStandIn {

    private static final String REALM_MANAGEMENT = "realm-management";

    private record Group(String id, String name, String parentId, Set<String> realmRoles) {
    }

    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** Role name to role id. */
    private final Map<String, String> realmRoles = new LinkedHashMap<>();
    /** Client id to Keycloak's id of the client. */
    private final Map<String, String> clients = new LinkedHashMap<>();
    /** Client id to its roles (role name to role id). */
    private final Map<String, Map<String, String>> clientRoles = new LinkedHashMap<>();

    public KeycloakStandIn(int port, String redirectUriPrefix) throws IOException {
        super(port, redirectUriPrefix, "kcadmin", users());
        // Only these three realm roles are created. A Keycloak realm also has its built-in roles,
        // such as offline_access, uma_authorization and default-roles-<realm>, and Keycloak lists
        // them under roles and in users' effective roles. This stub never shows them.
        for (String role : List.of("bpcadmin", "user", "sales-user")) {
            realmRoles.put(role, UUID.randomUUID().toString());
        }
        for (String client : List.of(CLIENT_ID, REALM_MANAGEMENT)) {
            clients.put(client, UUID.randomUUID().toString());
            clientRoles.put(client, new LinkedHashMap<>());
        }
        for (String role : List.of("LOGGERS_ADMIN", "OPENSEARCH_ADMIN")) {
            clientRoles.get(CLIENT_ID).put(role, UUID.randomUUID().toString());
        }
        for (String role : List.of("view-users", "manage-users")) {
            clientRoles.get(REALM_MANAGEMENT).put(role, UUID.randomUUID().toString());
        }
        Group sales = addGroup("sales", null, Set.of("sales-user"));
        Group emea = addGroup("emea", sales.id(), Set.of());
        Group support = addGroup("support", null, Set.of());
        user("jdoe").groups.add(emea.id());
        user("mmuster").groups.add(support.id());
    }

    private static List<User> users() {
        User admin = new User("kcadmin", "Kim", "Admin", "kcadmin@example.com", "kcadmin");
        admin.realmRoles.add("bpcadmin");
        admin.clientRoles.put(REALM_MANAGEMENT, Set.of("view-users", "manage-users"));
        User jdoe = new User("jdoe", "John", "Doe", "jdoe@example.com", "jdoe");
        jdoe.realmRoles.add("user");
        jdoe.clientRoles.put(CLIENT_ID, Set.of("LOGGERS_ADMIN"));
        User mmuster = new User("mmuster", "Max", "Muster", "mmuster@example.com", "mmuster");
        return List.of(admin, jdoe, mmuster);
    }

    private Group addGroup(String name, String parentId, Set<String> roles) {
        Group group = new Group(UUID.randomUUID().toString(), name, parentId, roles);
        groups.put(group.id(), group);
        return group;
    }

    @Override
    protected List<String> groupNames(User user) {
        return user.groups.stream().map(groups::get).map(Group::name).toList();
    }

    /** The user's own realm roles and those of its groups and their parent groups. */
    @Override
    protected Set<String> effectiveRealmRoles(User user) {
        Set<String> roles = new LinkedHashSet<>(user.realmRoles);
        for (String groupId : user.groups) {
            for (Group group = groups.get(groupId); group != null; group = groups.get(group.parentId())) {
                roles.addAll(group.realmRoles());
            }
        }
        return roles;
    }

    @Override
    protected Map<String, Set<String>> serviceAccountClientRoles() {
        return Map.of(REALM_MANAGEMENT, Set.of("view-users", "manage-users"));
    }

    @Override
    protected void handleOther(HttpExchange exchange, String path) throws Exception {
        String admin = "/admin/realms/" + REALM + "/";
        JWTClaimsSet token = bearerToken(exchange);
        if (path.equals("/realms/" + REALM + "/account")) {
            account(exchange, token == null ? null : users.get(token.getSubject()));
        } else if (!path.startsWith(admin)) {
            super.handleOther(exchange, path);
        } else if (token == null) {
            respond(exchange, 401, Map.of("error", "HTTP 401 Unauthorized"));
        } else if (!realmManagementRoles(token).contains("GET".equals(exchange.getRequestMethod()) ? "view-users" : "manage-users")) {
            respond(exchange, 403, Map.of("error", "HTTP 403 Forbidden"));
        } else {
            synchronized (this) {
                admin(exchange, exchange.getRequestMethod(), path.substring(admin.length()).split("/"));
            }
        }
    }

    private static List<String> realmManagementRoles(JWTClaimsSet token) {
        Object resourceAccess = token.getClaim("resource_access");
        if (resourceAccess instanceof Map<?, ?> clients && clients.get(REALM_MANAGEMENT) instanceof Map<?, ?> client
                && client.get("roles") instanceof List<?> roles) {
            return roles.stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    private void admin(HttpExchange exchange, String method, String[] path) throws Exception {
        boolean get = "GET".equals(method);
        if (path[0].equals("users")) {
            users(exchange, method, path);
        } else if (get && path.length == 1 && path[0].equals("groups")) {
            respond(exchange, 200, groupTree(null));
        } else if (get && path.length == 1 && path[0].equals("roles")) {
            respond(exchange, 200, roles(realmRoles, realmRoles.keySet(), null));
        } else if (get && path.length == 1 && path[0].equals("clients")) {
            String clientId = query(exchange).get("clientId");
            List<Map<String, Object>> found = new ArrayList<>();
            clients.forEach((id, uuid) -> {
                if (clientId == null || clientId.equals(id)) found.add(Map.of("id", uuid, "clientId", id));
            });
            respond(exchange, 200, found);
        } else if (get && path.length == 3 && path[0].equals("clients") && path[2].equals("roles")) {
            String clientId = clientIdOf(path[1]);
            if (clientId == null) {
                respond(exchange, 404, Map.of("error", "Could not find client"));
            } else {
                respond(exchange, 200, roles(clientRoles.get(clientId), clientRoles.get(clientId).keySet(), path[1]));
            }
        } else {
            respond(exchange, 404, Map.of("error", "Not found"));
        }
    }

    private void users(HttpExchange exchange, String method, String[] path) throws Exception {
        if (path.length == 1 && "GET".equals(method)) {
            Map<String, String> params = query(exchange);
            String username = params.get("username");
            boolean exact = Boolean.parseBoolean(params.get("exact"));
            int first = Integer.parseInt(params.getOrDefault("first", "0"));
            int max = Integer.parseInt(params.getOrDefault("max", "100"));
            List<Map<String, Object>> found = users.values().stream()
                    .filter(user -> username == null || (exact ? user.username.equalsIgnoreCase(username)
                            : user.username.toLowerCase().contains(username.toLowerCase())))
                    .sorted(Comparator.comparing(user -> user.username))
                    .skip(Math.max(0, first)).limit(max < 0 ? Long.MAX_VALUE : max)
                    .map(this::representation).toList();
            respond(exchange, 200, found);
        } else if (path.length == 1 && "POST".equals(method)) {
            create(exchange, body(exchange, Map.class));
        } else if (path.length == 1) {
            respond(exchange, 405, null);
        } else if (!users.containsKey(path[1])) {
            respond(exchange, 404, Map.of("error", "User not found"));
        } else {
            User user = users.get(path[1]);
            String sub = path.length == 2 ? "" : String.join("/", List.of(path).subList(2, path.length));
            switch (method + " " + sub) {
                case "GET " -> respond(exchange, 200, representation(user));
                case "PUT " -> update(exchange, user, body(exchange, Map.class));
                case "DELETE " -> {
                    users.remove(user.id);
                    respond(exchange, 204, null);
                }
                case "PUT reset-password" -> resetPassword(exchange, user, body(exchange, Map.class));
                case "GET groups" -> respond(exchange, 200, user.groups.stream().map(groups::get).map(group -> group(group, false)).toList());
                case "GET role-mappings/realm/composite" -> respond(exchange, 200, roles(realmRoles, effectiveRealmRoles(user), null));
                default -> {
                    String clientId = path.length == 6 && path[3].equals("clients") && path[5].equals("composite") ? clientIdOf(path[4]) : null;
                    if ("GET".equals(method) && clientId != null) {
                        respond(exchange, 200, roles(clientRoles.get(clientId), user.clientRoles.getOrDefault(clientId, Set.of()), path[4]));
                    } else {
                        respond(exchange, 404, Map.of("error", "Not found"));
                    }
                }
            }
        }
    }

    private void create(HttpExchange exchange, Map<?, ?> representation) throws IOException {
        Object username = representation.get("username");
        if (username == null || username.toString().isBlank()) {
            respond(exchange, 400, Map.of("errorMessage", "User name is missing"));
            return;
        }
        if (user(username.toString()) != null) {
            respond(exchange, 409, Map.of("errorMessage", "User exists with same username"));
            return;
        }
        Object email = representation.get("email");
        if (email != null && users.values().stream().anyMatch(user -> email.toString().equalsIgnoreCase(user.email))) {
            respond(exchange, 409, Map.of("errorMessage", "User exists with same email"));
            return;
        }
        // A new user gets only the username, names, email and a password credential. The stub
        // ignores enabled, attributes, groups and the other fields of the posted representation,
        // which Keycloak applies when it creates the user.
        User user = new User(username.toString().toLowerCase(), string(representation.get("firstName")),
                string(representation.get("lastName")), string(email), null);
        if (representation.get("credentials") instanceof List<?> credentials) {
            for (Object credential : credentials) {
                if (credential instanceof Map<?, ?> map && "password".equals(map.get("type"))) {
                    user.password = string(map.get("value"));
                }
            }
        }
        users.put(user.id, user);
        exchange.getResponseHeaders().set("Location", issuer().replace("/realms/", "/admin/realms/") + "/users/" + user.id);
        respond(exchange, 201, null);
    }

    /**
     * Only firstName, lastName and email are taken from the body, and absent keys leave the stored
     * value alone. Keycloak's user update also applies enabled, attributes and the other fields of
     * the representation.
     */
    private void update(HttpExchange exchange, User user, Map<?, ?> representation) throws IOException {
        if (representation.containsKey("firstName")) user.firstName = string(representation.get("firstName"));
        if (representation.containsKey("lastName")) user.lastName = string(representation.get("lastName"));
        if (representation.containsKey("email")) user.email = string(representation.get("email"));
        respond(exchange, 204, null);
    }

    private void resetPassword(HttpExchange exchange, User user, Map<?, ?> credential) throws IOException {
        Object value = credential.get("value");
        if (!"password".equals(credential.get("type")) || value == null || value.toString().isEmpty()) {
            respond(exchange, 400, Map.of("error", "invalidPasswordMinLengthMessage", "errorMessage", "Invalid password"));
            return;
        }
        user.password = value.toString();
        respond(exchange, 204, null);
    }

    private void account(HttpExchange exchange, User user) throws IOException {
        if (user == null) {
            respond(exchange, 401, Map.of("error", "HTTP 401 Unauthorized"));
        } else if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, Object> account = representation(user);
            account.remove("enabled");
            // Always false here, whereas Keycloak's account API reports the user's real email
            // verification state.
            account.put("emailVerified", false);
            respond(exchange, 200, account);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            Map<?, ?> account = body(exchange, Map.class);
            if (account.containsKey("username") && !user.username.equalsIgnoreCase(string(account.get("username")))) {
                respond(exchange, 400, Map.of("errorMessage", "readOnlyUsernameMessage"));
                return;
            }
            if (account.containsKey("firstName")) user.firstName = string(account.get("firstName"));
            if (account.containsKey("lastName")) user.lastName = string(account.get("lastName"));
            if (account.containsKey("email")) user.email = string(account.get("email"));
            if (account.get("attributes") instanceof Map<?, ?> attributes) {
                user.attributes.clear();
                attributes.forEach((name, values) -> user.attributes.put(name.toString(),
                        values instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(values))));
            }
            respond(exchange, 204, null);
        } else {
            respond(exchange, 405, null);
        }
    }

    private Map<String, Object> representation(User user) {
        Map<String, Object> representation = new LinkedHashMap<>();
        representation.put("id", user.id);
        representation.put("username", user.username);
        representation.put("firstName", user.firstName);
        representation.put("lastName", user.lastName);
        representation.put("email", user.email);
        // Fixed to true, because users here have no enabled flag. Keycloak reports each user's own
        // enabled state and lets updates change it.
        representation.put("enabled", true);
        representation.put("attributes", new LinkedHashMap<>(user.attributes));
        return representation;
    }

    private List<Map<String, Object>> groupTree(String parentId) {
        return groups.values().stream().filter(group -> Objects.equals(parentId, group.parentId()))
                .map(group -> group(group, true)).toList();
    }

    private Map<String, Object> group(Group group, boolean withSubGroups) {
        Map<String, Object> representation = new LinkedHashMap<>();
        representation.put("id", group.id());
        representation.put("name", group.name());
        representation.put("path", path(group));
        if (withSubGroups) {
            representation.put("subGroups", groupTree(group.id()));
        }
        return representation;
    }

    private String path(Group group) {
        return (group.parentId() == null ? "" : path(groups.get(group.parentId()))) + "/" + group.name();
    }

    /** Representations of the named roles of the container (the realm when clientUuid is null). */
    private static List<Map<String, Object>> roles(Map<String, String> container, Set<String> names, String clientUuid) {
        List<Map<String, Object>> roles = new ArrayList<>();
        for (String name : names) {
            Map<String, Object> role = new LinkedHashMap<>();
            role.put("id", container.get(name));
            role.put("name", name);
            role.put("composite", false);
            role.put("clientRole", clientUuid != null);
            role.put("containerId", clientUuid == null ? REALM : clientUuid);
            roles.add(role);
        }
        return roles;
    }

    private String clientIdOf(String uuid) {
        return clients.entrySet().stream().filter(client -> client.getValue().equals(uuid)).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
