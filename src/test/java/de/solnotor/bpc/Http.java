/*
 * A test HTTP client for the program's REST endpoints under /cxf/bpc on the loopback port. Each
 * request first makes sure the program is started. One cookie manager is shared by all calls of an
 * instance, so the session cookie set by signIn is sent with later requests. One instance thus
 * acts as one signed-in browser.
 */
package de.solnotor.bpc;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** A client of the started program's REST server that keeps its cookies, as a browser does. */
public final class Http {

    private final CookieManager cookies = new CookieManager();
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

    public CookieManager cookies() {
        return cookies;
    }

    /**
     * Takes names and values in turn and URL-encodes only the values, e.g. form("a", "x y", "b",
     * "1") gives "a=x+y&b=1"; it expects an even count.
     */
    public static String form(String... namesAndValues) {
        return Stream.iterate(0, i -> i < namesAndValues.length, i -> i + 2)
                .map(i -> namesAndValues[i] + "=" + URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    public HttpResponse<String> post(String path, String form) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /**
     * Sends a JSON body with any method name; a null body sends no body at all.
     */
    public HttpResponse<String> send(String method, String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    /** Signs in with the form fields the identity provider reads, on the given path. */
    public HttpResponse<String> signIn(String path, String user, String password) throws Exception {
        // The credentials go as query parameters of a GET, appended with "&" when the path already
        // has a query.
        return get(path + (path.contains("?") ? "&" : "?") + form("username", user, "password", password));
    }

    private static URI uri(String path) throws Exception {
        // Starting here spares each test from starting the program; after the first call, start
        // returns the existing context at once.
        TestProgram.start();
        return URI.create("http://127.0.0.1:" + TestProgram.HTTP_PORT + "/cxf/bpc/" + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
