package de.solnotor.bpc.core.auth.oidc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An OIDC URI setting: a list of entries, each with the "uri" and optionally the "requestUrl"
 * it is meant for, e.g.
 * <pre>
 * [ { "requestUrl": "https://bpc.intern.example.com", "uri": "https://idp.intern.example.com/..." },
 *   { "uri": "https://idp.example.com/..." } ]
 * </pre>
 * So a server reached under several addresses can use a different URI for each. The URI for a
 * request is the one of the first entry whose requestUrl starts the request URL (ignoring
 * case); without such an entry it is the first entry without requestUrl, else the first entry.
 */
public class OidcUri {

    public static final String KEY_URI = "uri";
    public static final String KEY_REQUEST_URL = "requestUrl";

    private record Entry(String requestUrl, URI uri) {
    }

    private final List<Entry> entries = new ArrayList<>();

    /**
     * @throws URISyntaxException when an entry has no or no valid uri
     * @throws IllegalArgumentException when there is no entry
     */
    public OidcUri(List<Map<String, Object>> setting) throws URISyntaxException {
        // An empty setting is rejected, so getURIforRequestUrl can always fall back to the first
        // entry.
        if (setting == null || setting.isEmpty()) throw new IllegalArgumentException("No URI configured");
        for (Map<String, Object> entry : setting) {
            // A null entry counts as an entry without uri.
            Object uri = entry == null ? null : entry.get(KEY_URI);
            if (uri == null || uri.toString().isBlank()) {
                throw new URISyntaxException(String.valueOf(entry), "Missing '" + KEY_URI + "'");
            }
            Object requestUrl = entry.get(KEY_REQUEST_URL);
            // A blank requestUrl counts as absent, which makes the entry a default entry. Both
            // values are trimmed.
            entries.add(new Entry(requestUrl == null || requestUrl.toString().isBlank() ? null : requestUrl.toString().trim(),
                    new URI(uri.toString().trim())));
        }
    }

    /**
     * @return all configured URIs in the order of the setting
     */
    public List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (Entry entry : entries) {
            uris.add(entry.uri());
        }
        return Collections.unmodifiableList(uris);
    }

    public URI getURIforRequestUrl(String requestUrl) {
        if (requestUrl != null) {
            String lowerCaseRequestUrl = requestUrl.toLowerCase();
            // The first match in setting order wins, so a longer, more specific requestUrl must
            // come before a shorter one it starts with.
            for (Entry entry : entries) {
                if (entry.requestUrl() != null && lowerCaseRequestUrl.startsWith(entry.requestUrl().toLowerCase())) {
                    return entry.uri();
                }
            }
        }
        for (Entry entry : entries) {
            if (entry.requestUrl() == null) return entry.uri();
        }
        // This is reached only when every entry has a requestUrl and none matched.
        return entries.get(0).uri();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
