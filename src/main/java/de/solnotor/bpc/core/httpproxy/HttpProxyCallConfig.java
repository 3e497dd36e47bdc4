package de.solnotor.bpc.core.httpproxy;

import java.util.List;
import java.util.Map;

/**
 * The settings an {@link HttpProxyCall} passes requests on with: the backend's base URL, its
 * credentials, timeout, an HTTP proxy server to go through, and how headers are treated.
 */
public interface HttpProxyCallConfig {

    /**
     * The base URL the backend requests are made against.
     */
    String getBaseUrl();

    boolean isBasicAuthEnabled();

    String getBasicAuthUsername();

    String getBasicAuthPassword();

    /**
     * @return the connect and read timeout in milliseconds; zero or less for none
     */
    long getTimeout();

    /**
     * @return the host of the HTTP proxy server to go through; null or empty for none
     */
    String getProxyServer();

    /**
     * Boxed, so it can be null; it is read together with getProxyServer, which decides whether a
     * proxy is used at all.
     */
    Integer getProxyServerPort();

    /**
     * @return whether any server certificate and host name are accepted
     */
    boolean isAllowUntrustedConnectionsEnabled();

    /**
     * @return whether the JWT of the user session is sent to the backend
     */
    boolean isInjectSessionJwtEnabled();

    /**
     * @return whether the cookie carrying the BPC session is kept from the backend
     */
    boolean isFilterSessionCookieEnabled();

    /**
     * @return the names of the request headers that are not passed on, or null
     */
    List getHttpHeaderFilters();

    /**
     * @return the headers sent with every request in place of any of the same name
     */
    Map<String, String> getAdditionalHttpHeaders();

    /**
     * Adds to the headers that getAdditionalHttpHeaders returns; each one replaces a request
     * header of the same name.
     */
    void addAdditionalHttpHeader(String httpHeaderName, String httpHeaderValue);

    String getModuleInstanceId();
}
