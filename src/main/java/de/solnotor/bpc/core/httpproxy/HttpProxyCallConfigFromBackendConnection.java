/*
 * Adapts a backend connection module instance to HttpProxyCallConfig. Every getter reads its named
 * setting from the instance's configuration on each call, so nothing is cached and a changed
 * setting shows up on the next read. The only state kept locally is the extra headers:
 * addAdditionalHttpHeader fills a map and getAdditionalHttpHeaders hands it out.
 */
package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpProxyCallConfigFromBackendConnection implements HttpProxyCallConfig {

    private final ModuleInstance httpProxyInstance;
    /**
     * Starts empty for each new object and is filled after construction, as HttpProxyServiceImpl
     * does with its server UUID header.
     */
    private final Map<String, String> additionalHttpHeaders;

    public HttpProxyCallConfigFromBackendConnection(ModuleInstance httpProxyInstance) {
        this.httpProxyInstance = httpProxyInstance;
        additionalHttpHeaders = new HashMap<>();
    }

    @Override
    public String getBaseUrl() {
        return httpProxyInstance.getConfiguration().getSettingValue("connectionBaseUrl").asString();
    }

    @Override
    public boolean isBasicAuthEnabled() {
        // Both values must be non-null and non-empty, so a username with an empty password, for
        // instance, turns basic auth off.
        return ! StringUtil.isNullOrEmpty(getBasicAuthUsername()) && ! StringUtil.isNullOrEmpty(getBasicAuthPassword());
    }

    @Override
    public String getBasicAuthUsername() {
        return httpProxyInstance.getConfiguration().getSettingValue("connectionUsername").asString();
    }

    @Override
    public String getBasicAuthPassword() {
        return httpProxyInstance.getConfiguration().getSettingValue("connectionPassword").asString();
    }

    @Override
    public long getTimeout() {
        // -1 is the fallback handed to asLong for this setting.
        return httpProxyInstance.getConfiguration().getSettingValue("connectionTimeout").asLong(-1L);
    }

    @Override
    public String getProxyServer() {
        return httpProxyInstance.getConfiguration().getSettingValue("proxyServer").asString();
    }

    @Override
    public Integer getProxyServerPort() {
        // 80 is passed to asInt as the fallback port.
        return httpProxyInstance.getConfiguration().getSettingValue("proxyServerPort").asInt(80);
    }

    @Override
    public boolean isAllowUntrustedConnectionsEnabled() {
        return httpProxyInstance.getConfiguration().getSettingValue("allowUntrustedConnections").asBoolean(false);
    }

    @Override
    public boolean isInjectSessionJwtEnabled() {
        return httpProxyInstance.getConfiguration().getSettingValue("injectSessionJwt").asBoolean(false);
    }

    @Override
    public boolean isFilterSessionCookieEnabled() {
        return httpProxyInstance.getConfiguration().getSettingValue("filterSessionCookie").asBoolean(false);
    }

    @Override
    public List getHttpHeaderFilters() {
        // null is the fallback passed to asList, so callers must be ready to receive null rather
        // than an empty list.
        return httpProxyInstance.getConfiguration().getSettingValue("httpHeaderFilter").asList(null);
    }

    @Override
    public Map<String, String> getAdditionalHttpHeaders() {
        // Returns the field itself, not a copy, so changes made by the caller affect this config.
        return additionalHttpHeaders;
    }

    @Override
    public void addAdditionalHttpHeader(String httpHeaderName, String httpHeaderValue) {
        // Adding the same header name twice keeps only the last value, as with any HashMap put.
        additionalHttpHeaders.put(httpHeaderName, httpHeaderValue);
    }

    @Override
    public String getModuleInstanceId() {
        return httpProxyInstance.getModuleId();
    }
}
