/*
 * Exposes a flow module instance's configuration as HTTP proxy call settings. Each getter looks up
 * its named setting in the instance configuration on every call, so a changed setting shows up on
 * the next read without rebuilding this object. Extra HTTP headers are not read from
 * configuration; they are collected at runtime in a map that belongs to this object alone.
 */
package de.solnotor.bpc.flow;

import de.solnotor.bpc.core.httpproxy.HttpProxyCallConfig;
import de.solnotor.bpc.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpProxyCallConfigFromFlowInstance implements HttpProxyCallConfig {

    private final FlowModuleInstance flowInstance;
    /**
     * Starts empty and is filled only through addAdditionalHttpHeader; it lives as long as this
     * object and is not stored in the flow configuration.
     */
    private final Map<String, String> additionalHttpHeaders;

    public HttpProxyCallConfigFromFlowInstance(FlowModuleInstance flowInstance) {
        this.flowInstance = flowInstance;
        this.additionalHttpHeaders = new HashMap<>();
    }

    @Override
    public String getBaseUrl() {
        return flowInstance.getConfiguration().getSettingValue("connectionBaseUrl").asString();
    }

    @Override
    public boolean isBasicAuthEnabled() {
        // Both credentials must be non-empty, so a username "u" with an empty or missing password
        // yields false and no basic auth is used.
        return !StringUtil.isNullOrEmpty(getBasicAuthUsername()) && !StringUtil.isNullOrEmpty(getBasicAuthPassword());
    }

    @Override
    public String getBasicAuthUsername() {
        return flowInstance.getConfiguration().getSettingValue("connectionUsername").asString();
    }

    @Override
    public String getBasicAuthPassword() {
        return flowInstance.getConfiguration().getSettingValue("connectionPassword").asString();
    }

    @Override
    public long getTimeout() {
        // Passes -1 as the fallback value to asLong.
        return flowInstance.getConfiguration().getSettingValue("connectionTimeout").asLong(-1L);
    }

    @Override
    public String getProxyServer() {
        return flowInstance.getConfiguration().getSettingValue("proxyServer").asString();
    }

    @Override
    public Integer getProxyServerPort() {
        // Passes 80 as the fallback port to asInt.
        return flowInstance.getConfiguration().getSettingValue("proxyServerPort").asInt(80);
    }

    @Override
    public boolean isAllowUntrustedConnectionsEnabled() {
        return flowInstance.getConfiguration().getSettingValue("allowUntrustedConnections").asBoolean(false);
    }

    @Override
    public boolean isInjectSessionJwtEnabled() {
        return flowInstance.getConfiguration().getSettingValue("injectSessionJwt").asBoolean(false);
    }

    @Override
    public boolean isFilterSessionCookieEnabled() {
        return flowInstance.getConfiguration().getSettingValue("filterSessionCookie").asBoolean(false);
    }

    @Override
    public List getHttpHeaderFilters() {
        // Passes null as the fallback, so callers may receive null instead of an empty list.
        return flowInstance.getConfiguration().getSettingValue("httpHeaderFilter").asList(null);
    }

    @Override
    public Map<String, String> getAdditionalHttpHeaders() {
        return additionalHttpHeaders;
    }

    @Override
    public void addAdditionalHttpHeader(String httpHeaderName, String httpHeaderValue) {
        // HashMap semantics apply: adding a header name that is already present replaces its
        // earlier value.
        additionalHttpHeaders.put(httpHeaderName, httpHeaderValue);
    }

    @Override
    public String getModuleInstanceId() {
        return flowInstance.getModuleId();
    }
}
