/*
 * Stands in for an identity manager with no backing store: every user, organisation, role, right
 * and password operation writes a debug log line naming the method and then throws
 * IdentityManagerUnsupportedOperationException with a fixed code string for that kind of
 * operation. Most operations come in three overloads, bare, with a UserSession, and with a
 * UserSession plus an HttpServletRequest, and all overloads of one operation behave the same. No
 * argument is ever read. A single shared object is handed out by getInstance and forgotten by
 * destroySingleton, and that static reference is the only state.
 */
package de.solnotor.bpc.api.identityManagement;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.User;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The object holds no fields of its own, so any method can be called in any order and repeated
 * calls give the same result. Because arguments are never read, a null userid, User, session or
 * request leads to the same exception as valid input, not to a NullPointerException.
 */
public class IdentityManagerPlaceholder implements IdentityManager
{
	/**
	 * Every log call passes only the method name as a constant string, so user ids and passwords
	 * handed to the methods never reach the log from this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger(IdentityManagerPlaceholder.class);

	/**
	 * Null until the first getInstance call and again after destroySingleton, in which case the
	 * next getInstance builds a fresh object.
	 */
	private static IdentityManagerPlaceholder instance = null;

	/**
	 * Private so that getInstance is the only way to get an object.
	 */
	private IdentityManagerPlaceholder()
	{
	}

	/**
	 * Logs on every call, then creates the object only when the static reference is null. Example:
	 * getInstance, then destroySingleton, then getInstance returns two different objects, and a
	 * caller still holding the first one can keep using it because no state is lost.
	 */
	public static IdentityManagerPlaceholder getInstance()
	{
		LOGGER.debug("getInstance");

		if (instance == null)
		instance = new IdentityManagerPlaceholder();

		return instance;
	}

	/**
	 * Only drops the static reference. It does not call destroy, and objects already handed out
	 * keep working.
	 */
	public static void destroySingleton()
	{
		instance = null;
	}

	/**
	 * Releases nothing, since the class holds nothing. It leaves the static reference in place, so
	 * getInstance still returns this same object afterwards.
	 */
	public void destroy()
	{
		LOGGER.debug("destroy");
	}

	/**
	 * The three getUser overloads differ only in the extra session and request parameters and all
	 * end in the same exception, so a caller gets no User back by any route.
	 */
	public User getUser(String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUser");

		// The code string is the same for all three overloads, so the exception alone does not
		// show which overload was called.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
	}

	public User getUser(UserSession userSession, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
	}

	@Override
	public User getUser(UserSession userSession, HttpServletRequest httpServletRequest, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_UNSUPPORTED");
	}

	/**
	 * No list is ever returned, not even an empty one. A caller that wants to treat "no users" as
	 * an empty list has to catch the exception itself.
	 */
	public List<User> getUsers() throws IdentityManagerException
	{
		LOGGER.debug("getUsers");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
	}

	public List<User> getUsers(UserSession userSession) throws IdentityManagerException
	{
		LOGGER.debug("getUsers");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
	}

	@Override
	public List<User> getUsers(UserSession userSession, HttpServletRequest httpServletRequest) throws IdentityManagerException
	{
		LOGGER.debug("getUsers");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USERS_UNSUPPORTED");
	}

	/**
	 * As with the user lookups, no Set is produced, so no caller receives an empty Set of
	 * organisations from this class.
	 */
	public Set<Organisation> getOrganisations() throws IdentityManagerException
	{
		LOGGER.debug("getOrganisations");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
	}

	public Set<Organisation> getOrganisations(UserSession userSession) throws IdentityManagerException
	{
		LOGGER.debug("getOrganisations");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getOrganisations(UserSession userSession, HttpServletRequest httpServletRequest) throws IdentityManagerException
	{
		LOGGER.debug("getOrganisations");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ORGANISATIONS_UNSUPPORTED");
	}

	/**
	 * Each overload throws before any role data could be built. The code string names roles, which
	 * sets it apart from the organisation and right lookups.
	 */
	public Set<Role> getRoles() throws IdentityManagerException
	{
		LOGGER.debug("getRoles");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
	}

	public Set<Role> getRoles(UserSession userSession) throws IdentityManagerException
	{
		LOGGER.debug("getRoles");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
	}

	@Override
	public Set<Role> getRoles(UserSession userSession, HttpServletRequest httpServletRequest) throws IdentityManagerException
	{
		LOGGER.debug("getRoles");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_ROLES_UNSUPPORTED");
	}

	/**
	 * Same pattern for rights: a debug line, then the exception with the rights code string,
	 * whatever session or request is passed.
	 */
	public Set<Right> getRights() throws IdentityManagerException
	{
		LOGGER.debug("getRights");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
	}

	public Set<Right> getRights(UserSession userSession) throws IdentityManagerException
	{
		LOGGER.debug("getRights");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
	}

	@Override
	public Set<Right> getRights(UserSession userSession, HttpServletRequest httpServletRequest) throws IdentityManagerException
	{
		LOGGER.debug("getRights");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_RIGHTS_UNSUPPORTED");
	}

	/**
	 * Per-user lookups take a userid but never resolve it, so an unknown id and a known one give
	 * the same exception.
	 */
	@Override
	public Set<Organisation> getUserOrganisations(String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserOrganisations");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getUserOrganisations(UserSession userSession, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserOrganisations");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
	}

	@Override
	public Set<Organisation> getUserOrganisations(UserSession userSession, HttpServletRequest httpServletRequest, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserOrganisations");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ORGANISATIONS_UNSUPPORTED");
	}

	/**
	 * All three getUserRoles overloads throw the user-roles code string, which is distinct from
	 * the one used by the global getRoles.
	 */
	@Override
	public Set<Role> getUserRoles(String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserRoles");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
	}

	@Override
	public Set<Role> getUserRoles(UserSession userSession, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserRoles");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
	}

	@Override
	public Set<Role> getUserRoles(UserSession userSession, HttpServletRequest httpServletRequest, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserRoles");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_ROLES_UNSUPPORTED");
	}

	/**
	 * Per-user rights lookups end the same way. The userid is neither checked nor logged.
	 */
	@Override
	public Set<Right> getUserRights(String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserRights");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
	}

	@Override
	public Set<Right> getUserRights(UserSession userSession, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserRights");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
	}

	@Override
	public Set<Right> getUserRights(UserSession userSession, HttpServletRequest httpServletRequest, String userid) throws IdentityManagerException
	{
		LOGGER.debug("getUserRights");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_GET_USER_RIGHTS_UNSUPPORTED");
	}

	/**
	 * Six addUser overloads exist: three take a userid string and three take a User object, each
	 * with or without session and request. All of them share one code string, and nothing is
	 * created or stored.
	 */
	public void addUser(String userid, String password) throws IdentityManagerException
	{
		// Only the method name is logged. The password parameter is not written anywhere in any
		// overload.
		LOGGER.debug("addUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	public void addUser(UserSession userSession, String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("addUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	@Override
	public void addUser(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("addUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	/**
	 * The User-object variants throw the same code string as the userid variants, so the exception
	 * does not show which form the caller used.
	 */
	public void addUser(User user, String password) throws IdentityManagerException
	{
		LOGGER.debug("addUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	public void addUser(UserSession userSession, User user, String password) throws IdentityManagerException
	{
		LOGGER.debug("addUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	@Override
	public void addUser(UserSession userSession, HttpServletRequest httpServletRequest, User user, String password) throws IdentityManagerException
	{
		LOGGER.debug("addUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_UNSUPPORTED");
	}

	/**
	 * Takes a userid and an organisation name. The code string ties this to adding a user to an
	 * organisation, and no membership is recorded.
	 */
	@Override
	public void addOrganisation(String userid, String organisation) throws IdentityManagerException
	{
		LOGGER.debug("addOrganisation");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addOrganisation(UserSession userSession, String userid, String organisation) throws IdentityManagerException
	{
		LOGGER.debug("addOrganisation");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void addOrganisation(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String organisation) throws IdentityManagerException
	{
		LOGGER.debug("addOrganisation");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_USER_TO_ORGANISATION_UNSUPPORTED");
	}

	/**
	 * Takes a userid and a role name and throws the add-role-to-user code string. The role name is
	 * neither looked up nor validated.
	 */
	public void addRole(String userid, String role) throws IdentityManagerException
	{
		LOGGER.debug("addRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	public void addRole(UserSession userSession, String userid, String role) throws IdentityManagerException
	{
		LOGGER.debug("addRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	public void addRole(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String role) throws IdentityManagerException
	{
		LOGGER.debug("addRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_USER_UNSUPPORTED");
	}

	/**
	 * Unlike addRole, the first argument here is an organisation, not a userid, and the code
	 * string is the organisation variant, so the two can be told apart by the exception.
	 */
	public void addOrganisationRole(String organisation, String role) throws IdentityManagerException
	{
		LOGGER.debug("addOrganisationRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
	}

	public void addOrganisationRole(UserSession userSession, String organisation, String role) throws IdentityManagerException
	{
		LOGGER.debug("addOrganisationRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
	}

	public void addOrganisationRole(UserSession userSession, HttpServletRequest httpServletRequest, String organisation, String role) throws IdentityManagerException
	{
		LOGGER.debug("addOrganisationRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_ROLE_TO_ORGANISATION_UNSUPPORTED");
	}

	/**
	 * Adding a right to a user always fails the same way, with the add-right-to-user code string.
	 */
	public void addRight(String userid, String right) throws IdentityManagerException
	{
		LOGGER.debug("addRight");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
	}

	public void addRight(UserSession userSession, String userid, String right) throws IdentityManagerException
	{
		LOGGER.debug("addRight");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
	}

	public void addRight(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String right) throws IdentityManagerException
	{
		LOGGER.debug("addRight");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_ADD_RIGHT_TO_USER_UNSUPPORTED");
	}

	/**
	 * Nothing is removed. Callers relying on deleteUser to clean up a user get the exception and
	 * must handle it themselves.
	 */
	public void deleteUser(String userid) throws IdentityManagerException
	{
		LOGGER.debug("deleteUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
	}

	public void deleteUser(UserSession userSession, String userid) throws IdentityManagerException
	{
		LOGGER.debug("deleteUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
	}

	@Override
	public void deleteUser(UserSession userSession, HttpServletRequest httpServletRequest, String userid) throws IdentityManagerException
	{
		LOGGER.debug("deleteUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_UNSUPPORTED");
	}

	/**
	 * The parameters are userid and organisation, and the code string describes removing a user
	 * from an organisation, not deleting the organisation itself.
	 */
	@Override
	public void deleteOrganisation(String userid, String organisation) throws IdentityManagerException
	{
		LOGGER.debug("deleteOrganisation");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisation(UserSession userSession, String userid, String organisation) throws IdentityManagerException
	{
		LOGGER.debug("deleteOrganisation");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}

	@Override
	public void deleteOrganisation(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String organisation) throws IdentityManagerException
	{
		LOGGER.debug("deleteOrganisation");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_USER_FROM_ORGANISATION_UNSUPPORTED");
	}

	/**
	 * Mirrors addRole: a userid and role name, and a delete-specific code string.
	 */
	public void deleteRole(String userid, String role) throws IdentityManagerException
	{
		LOGGER.debug("deleteRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}

	public void deleteRole(UserSession userSession, String userid, String role) throws IdentityManagerException
	{
		LOGGER.debug("deleteRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}

	public void deleteRole(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String role) throws IdentityManagerException
	{
		LOGGER.debug("deleteRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_USER_UNSUPPORTED");
	}

	/**
	 * Mirrors addOrganisationRole for removal. The organisation and role strings are ignored.
	 */
	public void deleteOrganisationRole(String organisation, String role) throws IdentityManagerException
	{
		LOGGER.debug("deleteOrganisationRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}

	public void deleteOrganisationRole(UserSession userSession, String organisation, String role) throws IdentityManagerException
	{
		LOGGER.debug("deleteOrganisationRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}

	public void deleteOrganisationRole(UserSession userSession, HttpServletRequest httpServletRequest, String organisation, String role) throws IdentityManagerException
	{
		LOGGER.debug("deleteOrganisationRole");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_ROLE_FROM_ORGANISATION_UNSUPPORTED");
	}

	/**
	 * Mirrors addRight for removal, with its own code string.
	 */
	public void deleteRight(String userid, String right) throws IdentityManagerException
	{
		LOGGER.debug("deleteRight");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
	}

	public void deleteRight(UserSession userSession, String userid, String right) throws IdentityManagerException
	{
		LOGGER.debug("deleteRight");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
	}

	public void deleteRight(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String right) throws IdentityManagerException
	{
		LOGGER.debug("deleteRight");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_DELETE_RIGHT_FROM_USER_UNSUPPORTED");
	}

	/**
	 * The passed User is not inspected, so even a User with unchanged fields leads to the
	 * exception.
	 */
	public void updateUser(User user) throws IdentityManagerException
	{
		LOGGER.debug("updateUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
	}

	public void updateUser(UserSession userSession, User user) throws IdentityManagerException
	{
		LOGGER.debug("updateUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
	}

	public void updateUser(UserSession userSession, HttpServletRequest httpServletRequest, User user) throws IdentityManagerException
	{
		LOGGER.debug("updateUser");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_UNSUPPORTED");
	}

	/**
	 * No password is changed. Only the method name reaches the log, never the new password.
	 */
	@Override
	public void updateUserPassword(String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("updateUserPassword");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
	}

	@Override
	public void updateUserPassword(UserSession userSession, String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("updateUserPassword");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
	}

	@Override
	public void updateUserPassword(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("updateUserPassword");

		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_UPDATE_USER_PASSWORD_UNSUPPORTED");
	}

	/**
	 * The boolean result is never produced. Every call ends in the exception instead of true or
	 * false, so a caller cannot get a "password wrong" answer from here.
	 */
	@Override
	public boolean checkUserPassword(String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("checkUserPassword");
		// There is no blank line before the throw here, unlike the other methods, but the
		// behaviour is the same: log, then throw the check-password code string.
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
	}

	@Override
	public boolean checkUserPassword(UserSession userSession, String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("checkUserPassword");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
	}

	/**
	 * The variant with the request behaves exactly like the two above. The request is not read for
	 * credentials or headers.
	 */
	@Override
	public boolean checkUserPassword(UserSession userSession, HttpServletRequest httpServletRequest, String userid, String password) throws IdentityManagerException
	{
		LOGGER.debug("checkUserPassword");
		throw new IdentityManagerUnsupportedOperationException("CORE_ERROR_IDENTITY_PROVIDER_CHECK_USER_PASSWORD_UNSUPPORTED");
	}
}
