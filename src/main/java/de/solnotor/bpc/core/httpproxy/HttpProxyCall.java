package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.core.auth.oidc.OidcIdentityProvider;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Passes one request on to the backend described by an {@link HttpProxyCallConfig} and gives
 * back the backend's answer (status, headers, body) as a JAX-RS response. Redirects, cookies and
 * compressed bodies are passed through as they are.
 */
public class HttpProxyCall {

    private static final Logger LOGGER = LogManager.getLogger(HttpProxyCall.class);

    /**
     * The request header carrying the JWT of the user session when
     * {@link HttpProxyCallConfig#isInjectSessionJwtEnabled()}.
     */
    public static final String SESSION_JWT_HEADER = "X-BPC-Session-JWT";

    /**
     * Hop-by-hop headers and the ones the HTTP client sets itself (lower case); passed on in
     * neither direction.
     */
    private static final Set<String> NOT_PASSED_ON_HEADERS = Set.of(
            "host", "content-length", "transfer-encoding", "connection", "keep-alive", "proxy-connection", "te", "trailer", "upgrade");

    private final HttpProxyCallConfig config;

    public HttpProxyCall(HttpProxyCallConfig config) {
        this.config = config;
    }

    public Response doGet(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException {
        return execute(new HttpGet(), targetPath, targetUrl, uriInfo, headers, userSession, null);
    }

    public Response doPost(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException {
        return execute(new HttpPost(), targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

    public Response doPut(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException {
        return execute(new HttpPut(), targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

    public Response doDelete(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException {
        return execute(new HttpDelete(), targetPath, targetUrl, uriInfo, headers, userSession, null);
    }

    public Response doOptions(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession) throws HttpProxyException {
        return execute(new HttpOptions(), targetPath, targetUrl, uriInfo, headers, userSession, null);
    }

    public Response doPatch(String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException {
        return execute(new HttpPatch(), targetPath, targetUrl, uriInfo, headers, userSession, body);
    }

    private Response execute(HttpRequestBase request, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body) throws HttpProxyException {
        String url = urlOf(targetPath, targetUrl, uriInfo);
        Map<String, Object> details = MapUtil.mapOf("method", request.getMethod(), "url", url, "moduleInstanceId", config.getModuleInstanceId());
        LOGGER.info("execute method={}, url={}, moduleInstanceId={}", request.getMethod(), url, config.getModuleInstanceId());
        try {
            request.setURI(new URI(url));
        } catch (URISyntaxException ex) {
            throw new HttpProxyException("The URL '${url}' is not valid.", details, ex);
        }
        request.setConfig(requestConfig());
        copyRequestHeaders(request, headers, userSession);
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(body));
        }

        try (CloseableHttpClient httpClient = newHttpClient(); CloseableHttpResponse backendResponse = httpClient.execute(request)) {
            Response.ResponseBuilder responseBuilder = Response.status(backendResponse.getStatusLine().getStatusCode());
            for (Header header : backendResponse.getAllHeaders()) {
                if (!NOT_PASSED_ON_HEADERS.contains(header.getName().toLowerCase(Locale.ROOT))) {
                    responseBuilder.header(header.getName(), header.getValue());
                }
            }
            HttpEntity entity = backendResponse.getEntity();
            if (entity != null) {
                responseBuilder.entity(EntityUtils.toByteArray(entity));
            }
            return responseBuilder.build();
        } catch (IOException | GeneralSecurityException ex) {
            throw new HttpProxyException("Failed to pass the ${method} request on to '${url}'.", details, ex);
        }
    }

    /**
     * The target: the given target URL, which must lie below the base URL, or else the base URL
     * joined with the target path and the query of the incoming request.
     */
    private String urlOf(String targetPath, String targetUrl, UriInfo uriInfo) throws HttpProxyException {
        String baseUrl = config.getBaseUrl();
        if (StringUtil.isNullOrEmpty(baseUrl)) {
            throw new HttpProxyException("The backend connection '${moduleInstanceId}' has no base URL.",
                    MapUtil.mapOf("moduleInstanceId", config.getModuleInstanceId()), null);
        }
        if (!StringUtil.isNullOrEmpty(targetUrl)) {
            // normalized first, so "/../" cannot lead out from below the base URL
            String normalizedTargetUrl;
            try {
                normalizedTargetUrl = new URI(targetUrl).normalize().toString();
            } catch (URISyntaxException ex) {
                throw new HttpProxyException("The URL '${url}' is not valid.", MapUtil.mapOf("url", targetUrl), ex);
            }
            if (!normalizedTargetUrl.equals(baseUrl) && !normalizedTargetUrl.startsWith(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")) {
                throw new HttpProxyException("The target URL '${targetUrl}' is not below the base URL '${baseUrl}' of the backend connection '${moduleInstanceId}'.",
                        MapUtil.mapOf("targetUrl", targetUrl, "baseUrl", baseUrl, "moduleInstanceId", config.getModuleInstanceId()), null);
            }
            return normalizedTargetUrl;
        }
        StringBuilder url = new StringBuilder(baseUrl);
        if (!StringUtil.isNullOrEmpty(targetPath)) {
            boolean baseEndsWithSlash = baseUrl.endsWith("/");
            boolean pathStartsWithSlash = targetPath.startsWith("/");
            if (baseEndsWithSlash && pathStartsWithSlash) {
                url.append(targetPath, 1, targetPath.length());
            } else if (!baseEndsWithSlash && !pathStartsWithSlash) {
                url.append('/').append(targetPath);
            } else {
                url.append(targetPath);
            }
        }
        String query = uriInfo == null ? null : uriInfo.getRequestUri().getRawQuery();
        if (!StringUtil.isNullOrEmpty(query)) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    private RequestConfig requestConfig() {
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        long timeout = config.getTimeout();
        if (timeout > 0) {
            int timeoutMillis = (int) Math.min(timeout, Integer.MAX_VALUE);
            requestConfigBuilder.setConnectTimeout(timeoutMillis).setConnectionRequestTimeout(timeoutMillis).setSocketTimeout(timeoutMillis);
        }
        if (!StringUtil.isNullOrEmpty(config.getProxyServer())) {
            requestConfigBuilder.setProxy(new HttpHost(config.getProxyServer(), config.getProxyServerPort()));
        }
        return requestConfigBuilder.build();
    }

    private CloseableHttpClient newHttpClient() throws GeneralSecurityException {
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .disableRedirectHandling()
                .disableCookieManagement()
                .disableContentCompression();
        if (config.isAllowUntrustedConnectionsEnabled()) {
            httpClientBuilder
                    .setSSLContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        return httpClientBuilder.build();
    }

    /**
     * Passes on the incoming headers less the filtered ones (and the session cookie if so set),
     * then sets basic auth, the session JWT and the additional headers over any of the same name.
     */
    private void copyRequestHeaders(HttpRequestBase request, HttpHeaders headers, UserSession userSession) {
        if (headers != null) {
            Set<String> filteredHeaderNames = new HashSet<>();
            List<?> httpHeaderFilters = config.getHttpHeaderFilters();
            if (httpHeaderFilters != null) {
                for (Object httpHeaderFilter : httpHeaderFilters) {
                    filteredHeaderNames.add(String.valueOf(httpHeaderFilter).trim().toLowerCase(Locale.ROOT));
                }
            }
            for (Map.Entry<String, List<String>> header : headers.getRequestHeaders().entrySet()) {
                String lowerCaseName = header.getKey().toLowerCase(Locale.ROOT);
                if (NOT_PASSED_ON_HEADERS.contains(lowerCaseName) || filteredHeaderNames.contains(lowerCaseName)) {
                    continue;
                }
                for (String value : header.getValue()) {
                    if ("cookie".equals(lowerCaseName) && config.isFilterSessionCookieEnabled() && userSession != null) {
                        value = withoutSessionCookie(value, userSession.getSessionId());
                        if (value.isEmpty()) {
                            continue;
                        }
                    }
                    request.addHeader(header.getKey(), value);
                }
            }
        }
        if (config.isBasicAuthEnabled()) {
            String credentials = config.getBasicAuthUsername() + ":" + config.getBasicAuthPassword();
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (config.isInjectSessionJwtEnabled() && userSession != null) {
            Object sessionJwt = userSession.getCustomData().get(OidcIdentityProvider.USER_INFO_JWT_KEY);
            if (sessionJwt != null) {
                request.setHeader(SESSION_JWT_HEADER, String.valueOf(sessionJwt));
            }
        }
        for (Map.Entry<String, String> additionalHeader : config.getAdditionalHttpHeaders().entrySet()) {
            request.setHeader(additionalHeader.getKey(), additionalHeader.getValue());
        }
    }

    /**
     * @return the cookie header value without the cookies whose value is the session id (the
     *         BPC session cookie carries the session id)
     */
    private static String withoutSessionCookie(String cookieHeaderValue, String sessionId) {
        List<String> keptCookies = new ArrayList<>();
        for (String cookie : cookieHeaderValue.split(";")) {
            String trimmedCookie = cookie.trim();
            int separatorIndex = trimmedCookie.indexOf('=');
            String cookieValue = separatorIndex < 0 ? "" : trimmedCookie.substring(separatorIndex + 1).trim();
            if (!trimmedCookie.isEmpty() && !cookieValue.equals(sessionId)) {
                keptCookies.add(trimmedCookie);
            }
        }
        return String.join("; ", keptCookies);
    }
}
