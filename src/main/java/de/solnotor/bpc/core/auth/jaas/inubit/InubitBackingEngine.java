/*
 * Serves user, role, right and group lookups for a Karaf JAAS backing engine and for the
 * platform's IdentityManager interface by querying a remote identity provider over HTTP. Each
 * remote read resolves the endpoint from the current IdentityProviderConfiguration and appends an
 * action query parameter. It then sends a GET with its own short-lived JAX-RS Client and maps the
 * XML InubitFeed entries to Karaf principals, Right objects or User objects. Session checks use
 * the same endpoint but read a JSON LoginResponse instead. The read overloads that take a
 * UserSession or HttpServletRequest all funnel into one variant that ignores both; every add,
 * create, delete and update operation, and every password check, throws
 * UnsupportedOperationException.
 */
package de.solnotor.bpc.core.auth.jaas.inubit;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import de.solnotor.bpc.api.ConnectionTestException;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.api.identityManagement.IdentityManagerException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.UserFactory;
import de.solnotor.bpc.core.auth.jaas.BackingEngineDataConverter;
import de.solnotor.bpc.core.auth.jaas.ExtBackingEngine;
import de.solnotor.bpc.core.auth.jaas.RightPrincipal;
import de.solnotor.bpc.core.auth.jaas.inubit.response.InubitFeed;
import de.solnotor.bpc.core.auth.jaas.inubit.response.LoginResponse;
import de.solnotor.bpc.core.utils.RestWebServiceClientFactory;
import de.solnotor.bpc.core.utils.RestWebServiceClientInitException;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Has no instance fields, only the static logger, so nothing is cached between calls: the endpoint
 * and configuration are looked up again for every request, and the methods can be called in any
 * order.
 */
public class InubitBackingEngine implements ExtBackingEngine, IdentityManager {

    private static final Logger LOGGER = LogManager.getLogger(InubitBackingEngine.class);

    /**
     * The options map is only logged and is not stored, so it has no effect on how the engine
     * behaves afterwards.
     */
    public InubitBackingEngine(Map<String, ?> options) {
        LOGGER.info("InubitBackingEngine options={}", options);
    }

    /**
     * Resolves the endpoint from whichever identity provider configuration CoreModule reports as
     * current. It reaches that configuration through the OSGi BundleContext of the bundle that
     * loaded this class. Every remote read calls this once per request. The service and module
     * lookup exceptions and URISyntaxException propagate unchanged, and each caller wraps them in
     * a RuntimeException.
     */
    private URI getIdentityProviderEndpoint() throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException, URISyntaxException {
        LOGGER.debug("getIdentityProviderEndpoint");
        BundleContext bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
        IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
        return this.getIdentityProviderEndpoint(idpConfiguration);
    }

    /**
     * Builds the URI by plain string concatenation, without encoding: a URL U and provider name P
     * give "U?provider=P". Callers then add more parameters through UriBuilder.queryParam, which
     * appends them, giving for example "U?provider=P&action=getusers". A provider name containing
     * characters a URI cannot hold, such as a space, makes the URI constructor throw
     * URISyntaxException. performConnectionTest calls this overload directly so that it can test a
     * configuration that is not the current one.
     */
    private URI getIdentityProviderEndpoint(IdentityProviderConfiguration idpConfiguration) throws URISyntaxException {
        LOGGER.debug("getIdentityProviderEndpoint idpConfiguration=...");
        String idpUrl = idpConfiguration.getInubitUrl();
        String idpType = idpConfiguration.getIdentityProviderName();
        return new URI(idpUrl + "?provider=" + idpType);
    }

    @Override
    public void destroy() {
        LOGGER.debug("destroy");
    }

    @Override
    public User getUser(String userId) throws IdentityManagerException {
        return this.getUser(null, null, userId);
    }

    @Override
    public User getUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return this.getUser(requestingUserSession, null, userId);
    }

    @Override
    public User getUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.debug("getUser userId={}", userId);
        return this.convertToUser(this.fetchInubitFeedUser(userId));
    }

    @Override
    public List<User> getUsers() throws IdentityManagerException {
        return this.getUsers(null, null);
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession) throws IdentityManagerException {
        return this.getUsers(requestingUserSession, null);
    }

    @Override
    public List<User> getUsers(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.debug("getUsers");
        return this.fetchInubitFeedUsers()
                .stream()
                .map(inubitFeedUser -> this.convertToUser(inubitFeedUser))
                .collect(Collectors.toList());
    }

    @Override
    public Set<Organisation> getOrganisations() throws IdentityManagerException {
        return this.getOrganisations(null, null);
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession) throws IdentityManagerException {
        return this.getOrganisations(requestingUserSession, null);
    }

    @Override
    public Set<Organisation> getOrganisations(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.debug("getOrganisations");
        return BackingEngineDataConverter.getOrganisations(this);
    }

    @Override
    public Set<Role> getRoles() throws IdentityManagerException {
        return this.getRoles(null, null);
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession) throws IdentityManagerException {
        return this.getRoles(requestingUserSession, null);
    }

    @Override
    public Set<Role> getRoles(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.debug("getRoles");
        return BackingEngineDataConverter.asRoles(this.listRoles());
    }

    @Override
    public Set<Right> getRights() throws IdentityManagerException {
        return this.getRights(null, null);
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession) throws IdentityManagerException {
        return this.getRights(requestingUserSession, null);
    }

    @Override
    public Set<Right> getRights(UserSession requestingUserSession, HttpServletRequest request) throws IdentityManagerException {
        LOGGER.debug("getRights");
        return this.listRights()
                .stream()
                .map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Organisation> getUserOrganisations(String userId) throws IdentityManagerException {
        return this.getUserOrganisations(null, null, userId);
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return this.getUserOrganisations(requestingUserSession, null, userId);
    }

    @Override
    public Set<Organisation> getUserOrganisations(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.debug("getUserOrganisations");
        return BackingEngineDataConverter.getUserOrganisations(this, userId, false);
    }

    @Override
    public Set<Role> getUserRoles(String userId) throws IdentityManagerException {
        return this.getUserRoles(null, null, userId);
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return this.getUserRoles(requestingUserSession, null, userId);
    }

    @Override
    public Set<Role> getUserRoles(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.debug("getUserRoles");
        return BackingEngineDataConverter.getUserRoles(this, userId, false);
    }

    @Override
    public Set<Right> getUserRights(String userId) throws IdentityManagerException {
        return this.getUserRights(null, null, userId);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        return this.getUserRights(requestingUserSession, null, userId);
    }

    @Override
    public Set<Right> getUserRights(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.debug("getUserRights");
        return this.listRights(new UserPrincipal(userId))
                .stream()
                .map(rightPrincipal -> RightFactory.getRight(rightPrincipal))
                .collect(Collectors.toSet());
    }

    @Override
    public void addUser(String username, String password) {
        LOGGER.info("addUser username={}, password=...", username);
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addUser(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addUser(User user, String userPassword) throws IdentityManagerException {
        LOGGER.debug("addUser");
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addUser(UserSession requestingUserSession, User user, String userPassword) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addUser(UserSession requestingUserSession, HttpServletRequest request, User user, String userPassword) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user is not supported by this identity provider.");
    }

    @Override
    public void addOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");
    }

    @Override
    public void addOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user organisation is not supported by this identity provider.");
    }

    @Override
    public void addRight(String userId, String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");
    }

    @Override
    public void addRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");
    }

    @Override
    public void addRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding user right is not supported by this identity provider.");
    }

    @Override
    public void deleteUser(String username) {
        LOGGER.info("deleteUser username={}", username);
        throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, String userId) throws IdentityManagerException {
        LOGGER.info("deleteUser username={}", userId);
        throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");
    }

    @Override
    public void deleteUser(UserSession requestingUserSession, HttpServletRequest request, String userId) throws IdentityManagerException {
        LOGGER.info("deleteUser username={}", userId);
        throw new UnsupportedOperationException("Deleting user is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisation(String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisation(UserSession requestingUserSession, HttpServletRequest request, String userId, String orgName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Deleting user organisation is not supported by this identity provider.");
    }

    @Override
    public List<UserPrincipal> listUsers() {
        LOGGER.info("listUsers");
        return this.fetchInubitFeedUsers()
                .stream()
                .map(inubitFeedUser -> new UserPrincipal(inubitFeedUser.name))
                .collect(Collectors.toList());
    }

    /**
     * Returns null for a null feed user, so a failed single-user lookup passes through getUser as
     * null. The feed name is passed twice to UserFactory. Missing or empty first name, last name
     * and email are replaced by "" so the built User holds empty strings instead of nulls. For
     * example, a feed user with name "jdoe" and no email gives email "".
     */
    private User convertToUser(InubitFeed.User inubitFeedUser) {
        if (inubitFeedUser == null)
            return null;
        return UserFactory.getUser(inubitFeedUser.name, inubitFeedUser.name,
                inubitFeedUser.firstName == null || StringUtil.isNullOrEmpty(inubitFeedUser.firstName) ? "" : inubitFeedUser.firstName,
                inubitFeedUser.lastName == null || StringUtil.isNullOrEmpty(inubitFeedUser.lastName) ? "" : inubitFeedUser.lastName,
                inubitFeedUser.email == null || StringUtil.isNullOrEmpty(inubitFeedUser.email) ? "" : inubitFeedUser.email);
    }

    /**
     * Sends action "getuser" with the given username and expects an XML feed. A user is returned
     * only when the feed has exactly one entry: zero entries, two entries or no feed at all all
     * yield null. Checked lookup and client-creation exceptions are rethrown wrapped in a
     * RuntimeException. Runtime exceptions from the JAX-RS call propagate unchanged, and the
     * client is closed in every case.
     */
    private InubitFeed.User fetchInubitFeedUser(String username) {
        LOGGER.info("fetchInubitFeedUser username={}", username);
        InubitFeed.User result = null;
        Client client = null;
        try {
            // A new client is created for each call and closed in the finally block. This is why
            // destroy has nothing to clean up.
            client = RestWebServiceClientFactory.newClient(false);
            // fromUri keeps the "provider" parameter that is already in the endpoint, and
            // queryParam appends the action and user and encodes their values, giving
            // "...?provider=P&action=getuser&user=NAME".
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(this.getIdentityProviderEndpoint())
                    .queryParam("action", "getuser")
                    .queryParam("user", username);
            // With a typed get, JAX-RS throws a WebApplicationException for a non-success HTTP
            // status. That exception is unchecked and is not in the catch list below, so it
            // reaches the caller instead of producing null.
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            // Requiring exactly one entry keeps an ambiguous answer, with several users for one
            // name, from being read as a match.
            if (feed != null && feed.entries != null && feed.entries.size() == 1)
                result = feed.entries.get(0).user;
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            // Wrapping lets this method, and the JAAS methods that call it, keep signatures
            // without these checked exceptions.
            throw new RuntimeException(e);
        } finally {
            // The null check covers a failure inside newClient, where no client was ever assigned.
            if (client != null)
                client.close();
        }
        return result;
    }

    /**
     * Collects the user element of each feed entry in the order the provider sent them. The result
     * is a new mutable list and is empty, not null, when the feed or its entries are missing.
     */
    private List<InubitFeed.User> fetchInubitFeedUsers() {
        LOGGER.info("fetchInubitFeedUsers");
        ArrayList<InubitFeed.User> result = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(this.getIdentityProviderEndpoint())
                    .queryParam("action", "getusers");
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    result.add(entry.user);
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            // The same checked exceptions as in the single-user lookup are wrapped here, so
            // callers only ever see unchecked failures.
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return result;
    }

    @Override
    public UserPrincipal lookupUser(String username) {
        LOGGER.info("lookupUser username={}", username);
        InubitFeed.User inubitFeedUser = this.fetchInubitFeedUser(username);
        return inubitFeedUser == null ? null : new UserPrincipal(inubitFeedUser.name);
    }

    public void createGroup(String group) {
        LOGGER.info("createGroup group={}", group);
        throw new UnsupportedOperationException("Creating groups is not supported by this identity provider.");
    }

    @Override
    public void addGroup(String username, String group) {
        LOGGER.info("addGroup username={}, group={}", username, group);
        throw new UnsupportedOperationException("Adding users to groups is not supported by this identity provider.");
    }

    @Override
    public void deleteGroup(String username, String group) {
        LOGGER.info("deleteGroup username={}, group={}", username, group);
        throw new UnsupportedOperationException("Deleting users from groups is not supported by this identity provider.");
    }

    @Override
    public Map<GroupPrincipal, String> listGroups() {
        LOGGER.info("listGroups");
        Map<GroupPrincipal, String> result = new HashMap<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(this.getIdentityProviderEndpoint())
                    .queryParam("action", "getgroups");
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Group group = entry.group;
                    // The empty string is the value for every key, since the feed supplies only
                    // group names here.
                    result.put(new GroupPrincipal(group.name), "");
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return result;
    }

    @Override
    public List<GroupPrincipal> listGroups(UserPrincipal user) {
        LOGGER.info("listGroups user={}", user);
        ArrayList<GroupPrincipal> groups = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(this.getIdentityProviderEndpoint())
                    .queryParam("action", "getusergroups")
                    .queryParam("user", user.getName());
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Group group = entry.group;
                    groups.add(new GroupPrincipal(group.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return groups;
    }

    @Override
    public void addRole(String username, String role) {
        LOGGER.info("addRole username={}, role={}", username, role);
        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");
    }

    @Override
    public void addRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole username={}, role={}", userId, roleName);
        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");
    }

    @Override
    public void addRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("addRole username={}, role={}", userId, roleName);
        throw new UnsupportedOperationException("Adding roles to users is not supported by this identity provider.");
    }

    @Override
    public void addOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");
    }

    @Override
    public void addOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        throw new UnsupportedOperationException("Adding organisation role is not supported by this identity provider.");
    }

    @Override
    public void deleteRole(String username, String role) {
        LOGGER.info("deleteRole username={}, role={}", username, role);
        throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole username={}, role={}", userId, roleName);
        throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");
    }

    @Override
    public void deleteRole(UserSession requestingUserSession, HttpServletRequest request, String userId, String roleName) throws IdentityManagerException {
        LOGGER.info("deleteRole username={}, role={}", userId, roleName);
        throw new UnsupportedOperationException("Deleting roles from users is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisationRole(String orgName, String roleName) throws IdentityManagerException {
        LOGGER.debug("deleteOrganisationRole");
        throw new UnsupportedOperationException("Deleting role from organisations is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.debug("deleteOrganisationRole");
        throw new UnsupportedOperationException("Deleting role from organisations is not supported by this identity provider.");
    }

    @Override
    public void deleteOrganisationRole(UserSession requestingUserSession, HttpServletRequest request, String orgName, String roleName) throws IdentityManagerException {
        LOGGER.debug("deleteOrganisationRole");
        throw new UnsupportedOperationException("Deleting role from organisations is not supported by this identity provider.");
    }

    @Override
    public void deleteRight(String userId, String rightName) throws IdentityManagerException {
        LOGGER.debug("deleteRight");
        throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, String userId, String rightName) throws IdentityManagerException {
        LOGGER.debug("deleteRight");
        throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");
    }

    @Override
    public void deleteRight(UserSession requestingUserSession, HttpServletRequest request, String userId, String rightName) throws IdentityManagerException {
        LOGGER.debug("deleteRight");
        throw new UnsupportedOperationException("Deleting right from users is not supported by this identity provider.");
    }

    @Override
    public void updateUser(User user) throws IdentityManagerException {
        LOGGER.debug("updateUser");
        throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");
    }

    @Override
    public void updateUser(UserSession requestingUserSession, User user) throws IdentityManagerException {
        LOGGER.debug("updateUser");
        throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");
    }

    @Override
    public void updateUser(UserSession requestingUserSession, HttpServletRequest request, User user) throws IdentityManagerException {
        LOGGER.debug("updateUser");
        throw new UnsupportedOperationException("Updating users is not supported by this identity provider.");
    }

    @Override
    public void updateUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOGGER.debug("updateUserPassword");
        throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.debug("updateUserPassword");
        throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");
    }

    @Override
    public void updateUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.debug("updateUserPassword");
        throw new UnsupportedOperationException("Updating user passwords is not supported by this identity provider.");
    }

    @Override
    public boolean checkUserPassword(String userId, String userPassword) throws IdentityManagerException {
        LOGGER.debug("checkUserPassword");
        throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.debug("checkUserPassword");
        throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");
    }

    @Override
    public boolean checkUserPassword(UserSession requestingUserSession, HttpServletRequest request, String userId, String userPassword) throws IdentityManagerException {
        LOGGER.debug("checkUserPassword");
        throw new UnsupportedOperationException("Checking user passwords is not supported by this identity provider.");
    }

    @Override
    public List<RolePrincipal> listRoles(Principal principal) {
        LOGGER.info("listRoles principal={}", principal);
        ArrayList<RolePrincipal> roles = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder;
            if (principal instanceof UserPrincipal) {
                targetUriBuilder = UriBuilder
                        .fromUri(this.getIdentityProviderEndpoint())
                        .queryParam("action", "getuserroles")
                        .queryParam("user", principal.getName());
            } else if (principal instanceof GroupPrincipal) {
                // The client has already been created at this point; the finally block still
                // closes it even though the method returns early.
                return roles;
            } else {
                targetUriBuilder = UriBuilder
                        .fromUri(this.getIdentityProviderEndpoint())
                        .queryParam("action", "getroles");
            }
            // Each entry's role element becomes a RolePrincipal by name, in feed order. An absent
            // feed or absent entries leave the list empty.
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return roles;
    }

    @Override
    public void addGroupRole(String group, String role) {
        LOGGER.info("addGroupRole group={}, role={}", group, role);
        throw new UnsupportedOperationException("Adding roles to groups is not supported by this identity provider.");
    }

    @Override
    public void deleteGroupRole(String group, String role) {
        LOGGER.info("deleteGroupRole group={}, role={}", group, role);
        throw new UnsupportedOperationException("Deleting roles from groups is not supported by this identity provider.");
    }

    /**
     * Follows the same branching as listRoles(Principal). A UserPrincipal sends "getuserrights"
     * for that user. A GroupPrincipal returns an empty list without a request. Any other
     * principal, or null, sends "getrights" for every right. getUserRights reaches the user branch
     * by passing a UserPrincipal.
     */
    private List<RightPrincipal> listRights(Principal principal) {
        LOGGER.debug("listRights principal={}", principal);
        ArrayList<RightPrincipal> rights = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder;
            if (principal instanceof UserPrincipal) {
                targetUriBuilder = UriBuilder
                        .fromUri(this.getIdentityProviderEndpoint())
                        .queryParam("action", "getuserrights")
                        .queryParam("user", principal.getName());
            } else if (principal instanceof GroupPrincipal) {
                // Returning from inside the try still runs the finally block, so the client
                // created above is closed.
                return rights;
            } else {
                targetUriBuilder = UriBuilder
                        .fromUri(this.getIdentityProviderEndpoint())
                        .queryParam("action", "getrights");
            }
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Right right = entry.right;
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return rights;
    }

    /**
     * Sends the same "getrights" request as the fallback branch of listRights(Principal).
     * getRights uses it to list every right known to the provider.
     */
    private List<RightPrincipal> listRights() {
        LOGGER.debug("listRights");
        ArrayList<RightPrincipal> rights = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(this.getIdentityProviderEndpoint())
                    .queryParam("action", "getrights");
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Right right = entry.right;
                    // Each entry's right element is wrapped in a RightPrincipal by name, keeping
                    // the feed order and any duplicates.
                    rights.add(new RightPrincipal(right.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return rights;
    }

    /**
     * Sends the same "getroles" request as the fallback branch of listRoles(Principal). getRoles
     * uses it and then converts the result through BackingEngineDataConverter.
     */
    private List<RolePrincipal> listRoles() {
        LOGGER.debug("listRoles");
        ArrayList<RolePrincipal> roles = new ArrayList<>();
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(this.getIdentityProviderEndpoint())
                    .queryParam("action", "getroles");
            InubitFeed feed = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get(InubitFeed.class);
            if (feed != null && feed.entries != null) {
                for (InubitFeed.Entry entry : feed.entries) {
                    InubitFeed.Role role = entry.role;
                    roles.add(new RolePrincipal(role.name));
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            throw new RuntimeException(e);
        } finally {
            if (client != null)
                client.close();
        }
        return roles;
    }

    @Override
    public boolean checkSession(Object sessionId) {
        LOGGER.debug("checkSession");
        return this.getSession(sessionId) != null;
    }

    @Override
    public UserSession getSession(Object sessionId) {
        LOGGER.debug("getSession");
        Client client = null;
        UserSession userSession = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(this.getIdentityProviderEndpoint())
                    .queryParam("action", "getSession")
                    .queryParam("sessionId", sessionId.toString())
                    .queryParam("interfaceVersion", "2.0.0");
            // Jackson is registered on this client only, because the JSON body must be mapped to
            // LoginResponse, while the other requests read XML.
            Response response = client
                    .register(JacksonJsonProvider.class)
                    .target(targetUriBuilder)
                    .request("application/json")
                    .get();
            LOGGER.debug("status: " + response.getStatus() + " - " + response.getStatusInfo().getReasonPhrase());
            // Only 200 counts: any other status, including another 2xx such as 204, leaves the
            // result null and the body unread.
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                LoginResponse loginResponse = response.readEntity(LoginResponse.class);
                // The returned id is compared with the requested sessionId object through equals,
                // so a response that describes a different session is not accepted.
                if (loginResponse.getSessionId().equals(sessionId)) {
                    LOGGER.debug("Session OK");
                    userSession = new InubitUserSession(loginResponse);
                }
            }
        } catch (ServiceNotFoundException | ModuleNotFoundException | ModuleInstanceNotFoundException | URISyntaxException | RestWebServiceClientInitException e) {
            // This RuntimeException is not caught by the catch (Exception) clause that follows,
            // because sibling catch clauses never handle exceptions thrown from one another.
            // Configuration failures therefore still reach the caller.
            throw new RuntimeException(e);
        } catch (Exception e) {
            LOGGER.info("Got exception. Don't worry - " + e.getLocalizedMessage());
            // Network, parsing and other unexpected errors are logged at info level and treated as
            // "no session". The finally block still closes the client after this return.
            return userSession;
        } finally {
            if (client != null)
                client.close();
        }
        return userSession;
    }

    /**
     * Tests the configuration that is passed in, not the current one, by sending a "getusers" XML
     * request and checking only that the HTTP status falls in the 2xx family; the body is not
     * read. A 404 Not Found, for example, raises ConnectionTestException with statusCode 404 and
     * statusReason "Not Found" in its parameter map. Any other failure is wrapped in a
     * ConnectionTestException as well, so callers handle a single checked type.
     */
    public void performConnectionTest(IdentityProviderConfiguration idpConfiguration) throws ConnectionTestException {
        LOGGER.debug("performConnectionTest idpConfiguration=...");
        Client client = null;
        try {
            client = RestWebServiceClientFactory.newClient(false);
            URI idpEndpoint = this.getIdentityProviderEndpoint(idpConfiguration);
            UriBuilder targetUriBuilder = UriBuilder
                    .fromUri(idpEndpoint)
                    .queryParam("action", "getusers");
            // An untyped get returns the Response for every status instead of throwing, which lets
            // the family check below report the actual code and reason.
            Response response = client
                    .target(targetUriBuilder)
                    .request(MediaType.APPLICATION_XML_TYPE)
                    .get();
            Response.StatusType statusType = response.getStatusInfo();
            if (statusType.getFamily() != Response.Status.Family.SUCCESSFUL) {
                // The ${statusCode} and ${statusReason} markers in the message match the keys of
                // the map passed next to it.
                throw new ConnectionTestException("Connection test failed with HTTP status code '${statusCode}': ${statusReason}",
                        MapUtil.mapOf(
                                "statusCode", statusType.getStatusCode(),
                                "statusReason", statusType.getReasonPhrase()
                        )
                );
            }
        } catch (ConnectionTestException ex) {
            // Rethrown as it is, so the status-based exception is not wrapped a second time by the
            // generic clause below.
            throw ex;
        } catch (Exception ex) {
            // Covers URISyntaxException from a malformed URL or provider name, client creation
            // failures and JAX-RS processing errors such as an unreachable host.
            throw new ConnectionTestException(ex);
        } finally {
            if (client != null)
                client.close();
        }
    }

}
