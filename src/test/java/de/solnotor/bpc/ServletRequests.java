/*
 * Builds a fake HttpServletRequest as a dynamic proxy. The URL is split into the request URL and
 * the raw query, and the query is decoded into a parameter map. The proxy answers only the methods
 * listed in the switch from these values, plus the given headers and cookies. Any other method
 * throws UnsupportedOperationException.
 */
package de.solnotor.bpc;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * A servlet request as a browser's GET of a URL arrives, for the service calls that take one
 * (URL, query parameters, cookies, headers; nothing else).
 */
public final class ServletRequests {

    private ServletRequests() {
    }

    public static HttpServletRequest get(String url, Cookie... cookies) {
        return get(url, Map.of(), cookies);
    }

    public static HttpServletRequest get(String url, Map<String, String> headers, Cookie... cookies) {
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        // A servlet's request URL excludes the query, so everything from the first '?' is cut off.
        String requestUrl = query == null ? url : url.substring(0, url.indexOf('?'));
        Map<String, String> parameters = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // putIfAbsent keeps the first of repeated names, and a pair without '=' gets the
                // empty value, e.g. "?a=1&a=2&b" gives {a=1, b=}.
                parameters.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return (HttpServletRequest) Proxy.newProxyInstance(ServletRequests.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getRequestURL" -> new StringBuffer(requestUrl);
                    case "getQueryString" -> query;
                    case "getParameter" -> parameters.get((String) args[0]);
                    case "getParameterNames" -> Collections.enumeration(parameters.keySet());
                    // Like a servlet request without cookies, this gives null rather than an empty
                    // array. Callers get a clone rather than the array the proxy holds.
                    case "getCookies" -> cookies.length == 0 ? null : cookies.clone();
                    case "getHeader" -> headers.get((String) args[0]);
                    case "getMethod" -> "GET";
                    case "toString" -> "GET " + url;
                    // Identity-based hashCode and equals let the proxy sit in sets and maps
                    // without reaching the throwing default branch.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
