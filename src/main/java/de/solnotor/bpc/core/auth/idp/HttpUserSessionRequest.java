package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.auth.idp.UserSessionRequest;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A user session request made by an HTTP request: it carries the session cookie, the login
 * form fields or, for user flow identity providers, the redirect back from the provider.
 */
public class HttpUserSessionRequest implements UserSessionRequest {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public HttpUserSessionRequest(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * @return the value of the first cookie with this name, or null
     */
    public String getCookieValue(String name) {
        Cookie[] cookies = request.getCookies();
        // getCookies() returns null when the request carries no cookies, so guard before looping;
        // a null name matches nothing.
        if (cookies == null || name == null) return null;
        for (Cookie cookie : cookies) {
            // Only the first match counts; a later cookie with the same name (e.g. one set for
            // another path) is ignored.
            if (name.equals(cookie.getName())) return cookie.getValue();
        }
        return null;
    }

    /**
     * @return the value of the form field (or query parameter), or null
     */
    public String getFormParam(String name) {
        return request.getParameter(name);
    }

    /**
     * @return the full request URI including its query
     */
    public URI getUri() throws URISyntaxException {
        // The servlet API builds a new buffer for each call, so appending the query does not
        // change the request.
        StringBuffer url = request.getRequestURL();
        String query = request.getQueryString();
        // getQueryString() has no leading '?' and is null without a query, so the '?' is added
        // only when there is one. This avoids a trailing "?".
        if (query != null) url.append('?').append(query);
        // Throws URISyntaxException when the raw URL holds characters a URI does not allow.
        return new URI(url.toString());
    }
}
