// Stand-in for the remote identity server behind the core's "inubit" JAAS realm
// (InubitBackingEngine, InubitLoginModule): one URL answering by its "action" query parameter -
// "login" (form fields user, password) and "getSession" (sessionId) with the session as JSON,
// "getusers", "getuser", "getgroups", "getusergroups", "getroles", "getuserroles", "getrights" and
// "getuserrights" (user) with an XML feed. Users and their groups, roles and rights are given by
// the caller; only 127.0.0.1.
package stubs.inubit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class IdentityServerStandIn implements AutoCloseable {

    /** A user of the server. */
    public record User(String name, String password, String firstName, String lastName, String email,
                       List<String> groups, List<String> roles, List<String> rights) {
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public IdentityServerStandIn(int port, User... users) throws IOException {
        for (User user : users) {
            this.users.put(user.name(), user);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Ends a session, as a sign-out at the server does. */
    public void endSession(String sessionId) {
        sessions.remove(sessionId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            User user = users.get(params.get("user"));
            switch (String.valueOf(params.get("action"))) {
                case "login" -> {
                    if (user == null || !user.password().equals(params.get("password"))) {
                        send(exchange, 401, "text/plain", "");
                    } else {
                        String sessionId = UUID.randomUUID().toString();
                        sessions.put(sessionId, user.name());
                        sendSession(exchange, sessionId, user);
                    }
                }
                case "getSession" -> {
                    String sessionId = params.get("sessionId");
                    String name = sessionId == null ? null : sessions.get(sessionId);
                    if (name == null) {
                        send(exchange, 404, "text/plain", "");
                    } else {
                        sendSession(exchange, sessionId, users.get(name));
                    }
                }
                case "getusers" -> sendFeed(exchange, "user", users.values(), this::userXml);
                case "getuser" -> sendFeed(exchange, "user", user == null ? List.of() : List.of(user), this::userXml);
                case "getgroups" -> sendNames(exchange, "group", all(User::groups));
                case "getusergroups" -> sendNames(exchange, "group", user == null ? List.of() : user.groups());
                case "getroles" -> sendNames(exchange, "role", all(User::roles));
                case "getuserroles" -> sendNames(exchange, "role", user == null ? List.of() : user.roles());
                case "getrights" -> sendNames(exchange, "right", all(User::rights));
                case "getuserrights" -> sendNames(exchange, "right", user == null ? List.of() : user.rights());
                default -> send(exchange, 400, "text/plain", "unknown action");
            }
        }
    }

    private Set<String> all(Function<User, List<String>> names) {
        Set<String> result = new LinkedHashSet<>();
        users.values().forEach(user -> result.addAll(names.apply(user)));
        return result;
    }

    private void sendSession(HttpExchange exchange, String sessionId, User user) throws IOException {
        Map<String, Object> session = new HashMap<>();
        session.put("sessionId", sessionId);
        session.put("userName", user.name());
        session.put("firstName", user.firstName());
        session.put("lastName", user.lastName());
        session.put("email", user.email());
        session.put("groups", user.groups());
        session.put("roles", user.roles());
        session.put("rights", user.rights());
        send(exchange, 200, "application/json", new ObjectMapper().writeValueAsString(session));
    }

    private String userXml(User user) {
        return "<name>" + xml(user.name()) + "</name><firstName>" + xml(user.firstName()) + "</firstName><lastName>"
                + xml(user.lastName()) + "</lastName><email>" + xml(user.email()) + "</email>";
    }

    private void sendNames(HttpExchange exchange, String element, Iterable<String> names) throws IOException {
        sendFeed(exchange, element, names, name -> "<name>" + xml(name) + "</name>");
    }

    private <T> void sendFeed(HttpExchange exchange, String element, Iterable<T> items, Function<T, String> content) throws IOException {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed>");
        for (T item : items) {
            feed.append("<entry><").append(element).append('>').append(content.apply(item)).append("</").append(element).append("></entry>");
        }
        send(exchange, 200, "application/xml", feed.append("</feed>").toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
