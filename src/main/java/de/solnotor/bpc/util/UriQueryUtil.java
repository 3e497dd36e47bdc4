package de.solnotor.bpc.util;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UriQueryUtil {

    private UriQueryUtil() {
    }

    /**
     * @return the decoded query parameters of the URI, e.g. "?a=1&b=x%20y" gives {a=1, b=x y};
     *         a parameter without "=" has the empty value, and of repeated names the last wins
     */
    public static Map<String, String> getQueryParams(URI uri) {
        Map<String, String> params = new LinkedHashMap<>();
        // The raw query is split before decoding, so an encoded "&" or "=" (%26, %3D) splits
        // nothing and ends up inside its name or value.
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first "=" splits, so "a=b=c" gives name a with value "b=c".
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            // URLDecoder also turns "+" into a space.
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
