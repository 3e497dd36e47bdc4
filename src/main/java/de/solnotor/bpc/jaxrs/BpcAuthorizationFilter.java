/*
 * Runs as a JAX-RS request filter at authorization priority and decides each request from the
 * annotations on the matched resource method. Methods with neither annotation pass untouched; the
 * others need a user session obtained through MessageUserSessions with the tracked
 * ClientSessionManager. Every refusal goes through refuse, which aborts the request with an
 * ErrorResponse built from an exception, in the language of the request headers and with the
 * tracked ErrorResponseService. Both service trackers are opened in the constructor from the given
 * bundle context and stay open until close is called.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Enforces {@link BpcUserSessionRequired} and {@link BpcRoleOrRightRequired} on the endpoint
 * methods: the request needs a user session (by its session cookie or by signing in with its form
 * fields), else it is refused with 401; for {@link BpcRoleOrRightRequired} the user also needs the
 * role or the right, else it is refused with 403. Refusals carry an {@link ErrorResponse}.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class BpcAuthorizationFilter implements ContainerRequestFilter {

    private static final Logger LOGGER = LogManager.getLogger(BpcAuthorizationFilter.class);

    /**
     * Injected by the JAX-RS runtime; tells which resource method the current request was matched
     * to.
     */
    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpHeaders httpHeaders;

    /**
     * Both trackers are created once and shared by all requests that pass through this filter.
     */
    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;
    private final BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    public BpcAuthorizationFilter(BundleContext bundleContext) {
        this.clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
        this.errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
    }

    /**
     * Stops the service trackers.
     */
    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        Method method = resourceInfo.getResourceMethod();
        // Without a matched resource method there are no annotations to enforce, so the request
        // passes.
        if (method == null) return;
        BpcRoleOrRightRequired roleOrRightRequired = method.getAnnotation(BpcRoleOrRightRequired.class);
        // A role-or-right requirement implies the session requirement, so only methods with
        // neither annotation skip the session lookup.
        if (roleOrRightRequired == null && !method.isAnnotationPresent(BpcUserSessionRequired.class)) return;

        UserSession userSession;
        try {
            // The current CXF message carries the servlet request and response that the session
            // lookup needs; a message without a servlet request yields a null session and so a
            // refusal below.
            userSession = MessageUserSessions.requestUserSession(clientSessionManagerTracker, JAXRSUtils.getCurrentMessage());
        } catch (Exception ex) {
            LOGGER.info("No user session for {}: {}", method.getName(), ex.getMessage());
            // Any failure while getting the session is turned into a refusal built from that same
            // exception rather than from a generic one.
            refuse(requestContext, ex);
            return;
        }
        if (userSession == null) {
            refuse(requestContext, new SystemException(CoreErrorCode.AUTHENTICATION_UNAUTHORIZED, "A valid user session is required."));
            return;
        }
        // Either the role or the right is enough: the request is refused only when the user has
        // neither, so a user with the right but not the role passes.
        if (roleOrRightRequired != null
                && !userSession.hasRole(roleOrRightRequired.role())
                && !userSession.hasAnyRight(List.of(roleOrRightRequired.right()))) {
            // The placeholders ${role} and ${right} match the keys of the map given with the
            // exception below.
            String message = StringUtil.isNullOrEmpty(roleOrRightRequired.message())
                    ? "The role '${role}' or the right '${right}' is required." : roleOrRightRequired.message();
            LOGGER.info("User '{}' refused for {}: neither role {} nor right {}.", userSession.getLoginName(), method.getName(), roleOrRightRequired.role(), roleOrRightRequired.right());
            refuse(requestContext, new SystemException(CoreErrorCode.AUTHENTICATION_ROLE_CHECK_FAILED, message,
                    MapUtil.mapOf("role", roleOrRightRequired.role(), "right", roleOrRightRequired.right())));
        }
    }

    private void refuse(ContainerRequestContext requestContext, Exception ex) {
        // abortWith stops the request before the resource method is invoked; when filter returns
        // without calling it, the request goes on.
        requestContext.abortWith(ErrorResponse.forException(ex)
                .languageFrom(httpHeaders)
                .usingTracker(errorResponseServiceTracker)
                .build());
    }
}
