package de.solnotor.bpc.core.auth.jaas;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.jaas.BpcCallbackHandler;
import de.solnotor.bpc.api.identityManagement.IdentityManager;
import de.solnotor.bpc.core.auth.OrganisationFactory;
import de.solnotor.bpc.core.auth.RightFactory;
import de.solnotor.bpc.core.auth.RolesFactory;
import de.solnotor.bpc.core.auth.UserSessionImpl;
import de.solnotor.bpc.core.auth.jaas.inubit.InubitSessionPrincipal;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.security.Principal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.karaf.jaas.boot.principal.GroupPrincipal;
import org.apache.karaf.jaas.boot.principal.RolePrincipal;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;
import org.apache.karaf.jaas.modules.BackingEngine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The session of a JAAS login. Roles, organisations (groups) and rights come from the principals
 * of the logged-in subject. When the login names a tenant that is one of the user's groups, only
 * that organisation is active and the other groups are inactive; otherwise all groups are active.
 */
public class JaasSession extends UserSessionImpl {

    private static final Logger LOGGER = LogManager.getLogger(JaasSession.class);

    private final LoginContext loginContext;
    private final BpcCallbackHandler bpcCallbackHandler;

    /**
     * @param loginContext               the context after a successful login
     * @param bpcCallbackHandler         the handler of the login, kept for a later tenant switch
     * @param backingEngine              the engine of the realm; when it is an IdentityManager, the
     *                                   user's name and email are read from it. May be null.
     * @param sessionExpirationInMinutes the session ends this many minutes from now
     */
    public JaasSession(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, BackingEngine backingEngine,
                       int sessionExpirationInMinutes) {
        // Chained constructors compute the login name and then the user once, because super(...)
        // must come first and cannot use locals.
        this(loginContext, bpcCallbackHandler, getLoginName(loginContext.getSubject(), bpcCallbackHandler), backingEngine, sessionExpirationInMinutes);
    }

    private JaasSession(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, String loginName,
                        BackingEngine backingEngine, int sessionExpirationInMinutes) {
        // The user details can only be looked up once the login name is known.
        this(loginContext, bpcCallbackHandler, loginName, lookupUser(backingEngine, loginName), sessionExpirationInMinutes);
    }

    private JaasSession(LoginContext loginContext, BpcCallbackHandler bpcCallbackHandler, String loginName, User user,
                        int sessionExpirationInMinutes) {
        // The expiration is local time, e.g. 30 minutes at 10:00 gives 10:30. The tenant of the
        // handler decides which groups are active and which are inactive.
        super(getSessionId(loginContext.getSubject()),
                loginName,
                user == null ? null : user.getFirstName(),
                user == null ? null : user.getLastName(),
                user == null ? null : user.getEmail(),
                Timestamp.valueOf(LocalDateTime.now().plusMinutes(sessionExpirationInMinutes)),
                getActiveOrganisations(loginContext.getSubject(), bpcCallbackHandler.getTenant()),
                getInactiveOrganisations(loginContext.getSubject(), bpcCallbackHandler.getTenant()),
                getRoles(loginContext.getSubject()),
                getRights(loginContext.getSubject()),
                getPrincipals(loginContext.getSubject()));
        this.loginContext = loginContext;
        this.bpcCallbackHandler = bpcCallbackHandler;
    }

    public BpcCallbackHandler getBpcCallbackHandler() {
        return bpcCallbackHandler;
    }

    /**
     * Also logs the subject out of JAAS.
     */
    @Override
    public void destroy() {
        // The base session ends before the JAAS logout, so a failed logout still leaves the
        // session destroyed.
        super.destroy();
        try {
            loginContext.logout();
        } catch (LoginException ex) {
            // A failed logout is only logged; destroy() never throws for it.
            LOGGER.warn("Failed to log out the JAAS subject of user '{}'.", getLoginName(), ex);
        }
    }

    /**
     * The session id of the identity store when the login module put one into the subject (the
     * remote identity server's session), so the store can check the session later; else a new id.
     */
    private static String getSessionId(Subject subject) {
        // The first session principal wins. The principal set has no order, so with several of
        // them the choice is not defined.
        for (InubitSessionPrincipal sessionPrincipal : subject.getPrincipals(InubitSessionPrincipal.class)) {
            return sessionPrincipal.getName();
        }
        // A random id when the login module gave no server session, e.g. in realms other than
        // inubit.
        return UUIDGenerator.randomUUID();
    }

    private static String getLoginName(Subject subject, BpcCallbackHandler bpcCallbackHandler) {
        // The name the login module put into the subject wins over the typed name; the inubit
        // module sets the server's user name there.
        for (UserPrincipal userPrincipal : subject.getPrincipals(UserPrincipal.class)) {
            return userPrincipal.getName();
        }
        return bpcCallbackHandler.getUsername();
    }

    private static User lookupUser(BackingEngine backingEngine, String loginName) {
        // Only an IdentityManager supplies first name, last name and email; otherwise these stay
        // null.
        if (!(backingEngine instanceof IdentityManager)) return null;
        try {
            return ((IdentityManager) backingEngine).getUser(null, null, loginName);
        } catch (Exception ex) {
            LOGGER.info("Could not read the details of user '{}' from the backing engine: {}", loginName, ex.getMessage());
            return null;
        }
    }

    private static Set<String> getGroupNames(Subject subject) {
        Set<String> groupNames = new HashSet<>();
        for (GroupPrincipal groupPrincipal : subject.getPrincipals(GroupPrincipal.class)) {
            groupNames.add(groupPrincipal.getName());
        }
        return groupNames;
    }

    private static boolean isTenantOfUser(Set<String> groupNames, String tenant) {
        // A null or empty tenant, or one that is not among the user's groups, counts as no tenant,
        // so all groups stay active.
        return !StringUtil.isNullOrEmpty(tenant) && groupNames.contains(tenant);
    }

    private static Set<Organisation> getActiveOrganisations(Subject subject, String tenant) {
        Set<String> groupNames = getGroupNames(subject);
        Set<Organisation> organisations = new HashSet<>();
        // Example: groups {sales, hr} with tenant "sales" give active {sales} and inactive {hr}.
        // With tenant "ops" they give active {sales, hr} and no inactive ones.
        if (isTenantOfUser(groupNames, tenant)) {
            organisations.add(OrganisationFactory.getOrganisation(tenant));
        } else {
            for (String groupName : groupNames) {
                organisations.add(OrganisationFactory.getOrganisation(groupName));
            }
        }
        return organisations;
    }

    private static Set<InactiveOrganisation> getInactiveOrganisations(Subject subject, String tenant) {
        Set<String> groupNames = getGroupNames(subject);
        Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();
        // Without a valid tenant the inactive set is empty, because every group is already active.
        if (isTenantOfUser(groupNames, tenant)) {
            for (String groupName : groupNames) {
                if (!groupName.equals(tenant)) inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(groupName));
            }
        }
        return inactiveOrganisations;
    }

    private static Set<Role> getRoles(Subject subject) {
        Set<Role> roles = new HashSet<>();
        for (RolePrincipal rolePrincipal : subject.getPrincipals(RolePrincipal.class)) {
            roles.add(RolesFactory.getRole(rolePrincipal.getName()));
        }
        return roles;
    }

    private static Set<Right> getRights(Subject subject) {
        Set<Right> rights = new HashSet<>();
        for (RightPrincipal rightPrincipal : subject.getPrincipals(RightPrincipal.class)) {
            rights.add(RightFactory.getRight(rightPrincipal));
        }
        return rights;
    }

    /**
     * The names of all principals of the subject by the simple name of their class, e.g.
     * "RolePrincipal" -> ["admin", "viewer"].
     */
    private static Map<String, List<String>> getPrincipals(Subject subject) {
        Map<String, List<String>> principals = new HashMap<>();
        for (Principal principal : subject.getPrincipals()) {
            // Grouped by simple class name, so principal classes of the same simple name in
            // different packages share one list.
            principals.computeIfAbsent(principal.getClass().getSimpleName(), k -> new ArrayList<>()).add(principal.getName());
        }
        return principals;
    }
}
