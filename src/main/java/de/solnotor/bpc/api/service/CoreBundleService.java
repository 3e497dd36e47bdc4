package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.auth.UserFlowLoginContext;
import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.exception.UserFlowIdentityProviderResponseException;
import de.solnotor.bpc.api.response.BpcTheme;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Calls of the core bundle for other bundles: server identity and mode, sessions, the user flow
 * login and the themes.
 */
public interface CoreBundleService {

    /**
     * Needs a service lookup and throws ServiceNotFoundException when that service is unavailable.
     */
    String getServerUUID() throws ServiceNotFoundException;

    boolean isMaster() throws ModuleNotFoundException;

    boolean isSlave() throws ModuleNotFoundException;

    boolean isMaintenanceModeEnabled() throws ServiceNotFoundException;

    boolean hasValidUserSession(HttpServletRequest servletRequest) throws ServiceNotFoundException;

    /**
     * Whether the request is the callback of the user flow identity provider after a login.
     */
    boolean isUserFlowIdentityProviderCallback(HttpServletRequest servletRequest) throws UserFlowIdentityProviderResponseException;

    /**
     * Check this before getUserFlowIdentityProviderLoginContext, which returns null when no such
     * provider is in use.
     */
    boolean isUserFlowIdentityProviderInUse() throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * @return the login context, or null when no user flow identity provider is in use
     */
    UserFlowLoginContext getUserFlowIdentityProviderLoginContext(HttpServletRequest servletRequest) throws ServiceNotFoundException, ModuleNotFoundException, IdentityProviderException;

    /**
     * Theme configuration resolved for the given request.
     */
    Map<String, Object> getThemeConfig(HttpServletRequest servletRequest) throws ServiceNotFoundException, ModuleNotFoundException;

    /**
     * One entry per theme bundle, with its bundle id and name.
     */
    List<BpcTheme> getThemeBundles();
}
