// Part of the stand-in for the maker's OpenSearch plugin (see BpcPluginStandIn): the state behind its REST calls and websocket (connected servers, master server, changes filters, replication job orchestration, requests answered by the servers) and the relaying between the servers.
package stubs.opensearch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.common.regex.Regex;

import stubs.opensearch.BpcPluginWebsocketServer.Connection;

/**
 * Websocket messages are JSON objects with the field "type" holding the simple class name of the
 * core's message class and exactly that class's fields; REST bodies are the core's DTOs as JSON.
 */
final class BpcPluginHub {

    private static final Logger LOGGER = LogManager.getLogger(BpcPluginHub.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final long ANSWER_TIMEOUT_SECONDS = 15;
    private static final long BACKUP_TIMEOUT_SECONDS = 60;

    /** The HTTP status and JSON body of a REST answer. */
    record Reply(int status, Object body) {
    }

    private volatile int websocketPort;
    /** In the order they connected; the first one is the master server. */
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private Connection master;
    /** Server UUID to its filters: index name or pattern to "sendIndexEventsOnlyForModifiedSources". */
    private final Map<String, Map<String, Boolean>> filters = new ConcurrentHashMap<>();
    /** Server UUID to the replication jobs it can run (from its last POST /_bpc/replicationjobs). */
    private final Map<String, Set<String>> offeredJobs = new HashMap<>();
    /** Replication job to the server told to run it. */
    private final Map<String, String> jobServers = new HashMap<>();
    /** Replication job to "started" or "stopped", from the servers' acknowledgements. */
    private final Map<String, String> jobStates = new ConcurrentHashMap<>();
    private final Map<String, Answers> pendingAnswers = new ConcurrentHashMap<>();

    void setWebsocketPort(int websocketPort) {
        this.websocketPort = websocketPort;
    }

    // ---- websocket

    synchronized void connected(Connection connection) {
        connections.add(connection);
        if (master == null) {
            master = connection;
        }
        connection.send(message("SetAsMasterServerWebsocketMessage", "masterServer", master == connection));
    }

    synchronized void disconnected(Connection connection) {
        if (!connections.remove(connection)) {
            return;
        }
        if (master == connection) {
            master = connections.isEmpty() ? null : connections.get(0);
            if (master != null) {
                master.send(message("SetAsMasterServerWebsocketMessage", "masterServer", true));
            }
        }
        orchestrate();
    }

    @SuppressWarnings("unchecked")
    void received(Connection from, String text) {
        Map<String, Object> message;
        try {
            message = MAPPER.readValue(text, Map.class);
        } catch (IOException ex) {
            LOGGER.warn("Ignoring a websocket message that is no JSON object: {}", text);
            return;
        }
        String type = String.valueOf(message.get("type"));
        switch (type) {
            case "ServerStateInfoWebsocketMessage":
                from.serverUUID = (String) ((Map<String, Object>) message.get("serverStateInfo")).get("serverUUID");
                orchestrate();
                break;
            case "ServerLoadedModulesWebsocketMessage":
                Map<String, Object> loadedModules = (Map<String, Object>) message.get("loadedModules");
                from.loadedModules = loadedModules == null ? null : loadedModules.get("loadedModules");
                break;
            case "BroadcastToAllWebsocketMessage":
                for (Connection connection : connections) {
                    connection.send((String) message.get("message"));
                }
                break;
            case "BroadcastToAllExceptSenderWebsocketMessage":
                for (Connection connection : connections) {
                    if (connection != from) {
                        connection.send((String) message.get("message"));
                    }
                }
                break;
            case "BroadcastToWebsocketMessage":
                List<String> serverUUIDs = (List<String>) message.get("serverUUIDs");
                for (Connection connection : connections) {
                    if (serverUUIDs != null && serverUUIDs.contains(connection.serverUUID)) {
                        connection.send((String) message.get("message"));
                    }
                }
                break;
            case "ReplicationJobStatsResponseWebsocketMessage":
                answer(message, "replicationJobsWithRuntimeStats");
                break;
            case "BackupJobInfosResponseWebsocketMessage":
                answer(message, "backupJobInfos");
                break;
            case "BackupSnapshotCreatedInfoWebsocketMessage":
                answer(message, "backupSnapshotInfo");
                break;
            case "ReplicationJobStartAcknowledgementWebsocketMessage":
                jobAcknowledged(message, "started");
                break;
            case "ReplicationJobStopAcknowledgementWebsocketMessage":
                jobAcknowledged(message, "stopped");
                break;
            case "ReplicationJobForcedStartAcknowledgementWebsocketMessage":
            case "ReplicationJobRestartAcknowledgementWebsocketMessage":
            case "TailsyncManualStartAcknowledgementWebsocketMessage":
                LOGGER.info("{} of the replication job {} by {}", type, message.get("replicationJobId"), message.get("serverUUID"));
                break;
            default:
                LOGGER.warn("Unhandled websocket message of type {}", type);
        }
    }

    private void answer(Map<String, Object> message, String field) {
        Answers answers = pendingAnswers.get(message.get("communicationId"));
        if (answers != null) {
            answers.add(message.get(field));
        }
    }

    /**
     * A start counts if it comes from the server the job is given to, a stop if the job is given
     * to no other server (so a late stop from the previous server does not hide the new start).
     */
    private synchronized void jobAcknowledged(Map<String, Object> message, String state) {
        String replicationJobId = (String) message.get("replicationJobId");
        String jobServer = jobServers.get(replicationJobId);
        String serverUUID = (String) message.get("serverUUID");
        boolean counts = "started".equals(state) ? serverUUID != null && serverUUID.equals(jobServer) : jobServer == null;
        if (counts) {
            jobStates.put(replicationJobId, state);
        }
    }

    /**
     * Gives each offered replication job to one identified, connected server that offers it,
     * keeping it where it runs while that server still offers it; a server that loses a job is
     * told to stop it, the new one to start it.
     */
    private synchronized void orchestrate() {
        List<String> available = new ArrayList<>();
        for (Connection connection : connections) {
            if (connection.serverUUID != null) {
                available.add(connection.serverUUID);
            }
        }
        Set<String> jobs = new LinkedHashSet<>(jobServers.keySet());
        offeredJobs.values().forEach(jobs::addAll);
        for (String job : jobs) {
            String current = jobServers.get(job);
            if (current != null && available.contains(current) && offers(current, job)) {
                continue;
            }
            if (current != null && available.contains(current)) {
                sendJobAction("ReplicationJobStopActionWebsocketMessage", job, current);
            }
            String next = available.stream().filter(serverUUID -> offers(serverUUID, job)).findFirst().orElse(null);
            if (next == null) {
                jobServers.remove(job);
            } else {
                jobServers.put(job, next);
                sendJobAction("ReplicationJobStartActionWebsocketMessage", job, next);
            }
        }
    }

    private boolean offers(String serverUUID, String job) {
        return offeredJobs.getOrDefault(serverUUID, Set.of()).contains(job);
    }

    private void sendJobAction(String type, String job, String serverUUID) {
        String text = message(type, "replicationJobId", job, "serverUUID", serverUUID, "transactionId", UUID.randomUUID().toString());
        for (Connection connection : connections) {
            if (serverUUID.equals(connection.serverUUID)) {
                connection.send(text);
            }
        }
    }

    // ---- REST

    Reply config() {
        return new Reply(200, Map.of("websocket", Map.of("port", websocketPort)));
    }

    /** The filters of the server, or of all servers when serverUUID is null. */
    Reply getFilters(String serverUUID) {
        List<Map<String, Object>> list = new ArrayList<>();
        filters.forEach((uuid, serverFilters) -> {
            if (serverUUID == null || serverUUID.equals(uuid)) {
                serverFilters.forEach((index, onlyModified) -> list.add(Map.of("index", index, "sendIndexEventsOnlyForModifiedSources", onlyModified)));
            }
        });
        return new Reply(200, Map.of("filters", list));
    }

    Reply addFilter(Map<String, Object> action) {
        filters.computeIfAbsent((String) action.get("serverUUID"), uuid -> new ConcurrentHashMap<>())
                .put((String) action.get("index"), Boolean.TRUE.equals(action.get("sendIndexEventsOnlyForModifiedSources")));
        return acknowledged();
    }

    Reply removeFilter(Map<String, Object> action) {
        Map<String, Boolean> serverFilters = filters.get(action.get("serverUUID"));
        if (serverFilters != null) {
            serverFilters.remove(action.get("index"));
        }
        return acknowledged();
    }

    Reply removeAllFilters(Map<String, Object> action) {
        filters.remove(action.get("serverUUID"));
        return acknowledged();
    }

    synchronized Reply connectedServers() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Connection connection : connections) {
            if (connection.serverUUID != null) {
                Map<String, Object> server = new LinkedHashMap<>();
                server.put("serverUUID", connection.serverUUID);
                server.put("masterServer", connection == master);
                server.put("loadedModules", connection.loadedModules == null ? List.of() : connection.loadedModules);
                list.add(server);
            }
        }
        return new Reply(200, Map.of("connectedServers", list));
    }

    @SuppressWarnings("unchecked")
    synchronized Reply orchestrateReplicationJobs(Map<String, Object> replicationJobs) {
        List<String> ids = (List<String>) replicationJobs.get("replicationJobIds");
        offeredJobs.put((String) replicationJobs.get("serverUUID"), new LinkedHashSet<>(ids == null ? List.of() : ids));
        orchestrate();
        return acknowledged();
    }

    /**
     * Forced start, restart or manual tail sync start: sent to the server running the job, or to
     * all identified servers when the job runs nowhere (each checks whether it runs the job).
     */
    Reply replicationJobAction(String type, Map<String, Object> action) {
        String job = (String) action.get("replicationJobId");
        String jobServer;
        synchronized (this) {
            jobServer = jobServers.get(job);
        }
        for (Connection connection : connections) {
            if (connection.serverUUID != null && (jobServer == null || jobServer.equals(connection.serverUUID))) {
                connection.send(message(type, "replicationJobId", job, "serverUUID", connection.serverUUID,
                        "transactionId", UUID.randomUUID().toString(), "originator", action.get("originator")));
            }
        }
        return acknowledged();
    }

    /** Sends the message, built from the type and fields, to all connected servers. */
    Reply toAllServers(String type, Object... fieldsAndValues) {
        String text = message(type, fieldsAndValues);
        for (Connection connection : connections) {
            connection.send(text);
        }
        return acknowledged();
    }

    CompletableFuture<Reply> replicationJobStats() {
        List<Connection> identified = new ArrayList<>();
        for (Connection connection : connections) {
            if (connection.serverUUID != null) {
                identified.add(connection);
            }
        }
        return ask(identified, "ReplicationJobStatsRequestWebsocketMessage", null, null, ANSWER_TIMEOUT_SECONDS).thenApply(answers -> {
            answers.removeIf(answer -> answer == null);
            return new Reply(200, Map.of("servers", answers));
        });
    }

    Reply replicationJobsDetails() {
        return new Reply(200, Map.of("replicationJobStates", new HashMap<>(jobStates)));
    }

    CompletableFuture<Reply> backupJobInfos() {
        Connection masterServer = getMaster();
        if (masterServer == null) {
            return CompletableFuture.completedFuture(noMaster());
        }
        return ask(List.of(masterServer), "BackupJobInfosRequestWebsocketMessage", null, null, ANSWER_TIMEOUT_SECONDS).thenApply(answers -> {
            if (answers.isEmpty()) {
                return error(504, "The master server did not answer in time.");
            }
            return new Reply(200, answers.get(0) == null ? Map.of("backupJobInfos", List.of()) : answers.get(0));
        });
    }

    CompletableFuture<Reply> startBackupJob(Map<String, Object> startAction) {
        Connection masterServer = getMaster();
        if (masterServer == null) {
            return CompletableFuture.completedFuture(noMaster());
        }
        return ask(List.of(masterServer), "BackupJobStartWebsocketMessage", "startAction", startAction, BACKUP_TIMEOUT_SECONDS).thenApply(answers -> {
            if (answers.isEmpty()) {
                return error(504, "The master server did not answer in time.");
            }
            if (answers.get(0) == null) {
                return error(500, "The master server created no backup.");
            }
            return new Reply(200, answers.get(0));
        });
    }

    /** Sends the message, built from the type and fields, to the master server. */
    Reply toMaster(String type, Object... fieldsAndValues) {
        Connection masterServer = getMaster();
        if (masterServer == null) {
            return noMaster();
        }
        masterServer.send(message(type, fieldsAndValues));
        return acknowledged();
    }

    private synchronized Connection getMaster() {
        return master;
    }

    /**
     * Sends the request with a new communication id to the servers and completes with their
     * answers (the field named by the answer type) once all have answered or the time is up.
     */
    private CompletableFuture<List<Object>> ask(List<Connection> to, String type, String field, Object value, long timeoutSeconds) {
        String communicationId = UUID.randomUUID().toString();
        Answers answers = new Answers(to.size());
        pendingAnswers.put(communicationId, answers);
        String text = field == null ? message(type, "communicationId", communicationId)
                : message(type, "communicationId", communicationId, field, value);
        for (Connection connection : to) {
            connection.send(text);
        }
        return answers.all.completeOnTimeout(null, timeoutSeconds, TimeUnit.SECONDS).thenApply(all -> {
            pendingAnswers.remove(communicationId);
            return all != null ? all : answers.soFar();
        });
    }

    private static final class Answers {
        private final int expected;
        private final List<Object> received = new ArrayList<>();
        final CompletableFuture<List<Object>> all = new CompletableFuture<>();

        Answers(int expected) {
            this.expected = expected;
            if (expected == 0) {
                all.complete(new ArrayList<>());
            }
        }

        synchronized void add(Object answer) {
            received.add(answer);
            if (received.size() >= expected) {
                all.complete(new ArrayList<>(received));
            }
        }

        synchronized List<Object> soFar() {
            return new ArrayList<>(received);
        }
    }

    private static Reply acknowledged() {
        return new Reply(200, Map.of("acknowledged", true));
    }

    private static Reply noMaster() {
        return error(503, "No master server is connected.");
    }

    static Reply error(int status, String reason) {
        return new Reply(status, Map.of("error", reason));
    }

    // ---- index events

    boolean anyFilterForModifiedSourcesOnly(String indexName, Set<String> aliases) {
        for (Map<String, Boolean> serverFilters : filters.values()) {
            for (Map.Entry<String, Boolean> filter : serverFilters.entrySet()) {
                if (filter.getValue() && matches(filter.getKey(), indexName, aliases)) {
                    return true;
                }
            }
        }
        return false;
    }

    void indexOperation(String indexName, Set<String> aliases, String id, String operation, boolean unchangedSource) {
        String text = null;
        for (Connection connection : connections) {
            Boolean onlyModifiedSources = matchingFilter(connection.serverUUID, indexName, aliases);
            if (onlyModifiedSources == null || (onlyModifiedSources && unchangedSource)) {
                continue;
            }
            if (text == null) {
                text = message("IndexOperationWebsocketMessage", "indexOperation", Map.of("index", indexName, "id", id, "operation", operation));
            }
            connection.send(text);
        }
    }

    void indexCreated(String indexName, Set<String> aliases) {
        toMatchingServers(indexName, aliases, message("IndexCreatedWebsocketMessage", "indexName", indexName));
    }

    void indexDeleted(String indexName, Set<String> aliases) {
        toMatchingServers(indexName, aliases, message("IndexDeletedWebsocketMessage", "indexName", indexName));
    }

    private void toMatchingServers(String indexName, Set<String> aliases, String text) {
        for (Connection connection : connections) {
            if (matchingFilter(connection.serverUUID, indexName, aliases) != null) {
                connection.send(text);
            }
        }
    }

    /**
     * @return null if no filter of the server matches, false if one matching filter wants all
     *         operations, true if the matching filters want operations on modified sources only
     */
    private Boolean matchingFilter(String serverUUID, String indexName, Set<String> aliases) {
        Map<String, Boolean> serverFilters = serverUUID == null ? null : filters.get(serverUUID);
        if (serverFilters == null) {
            return null;
        }
        Boolean result = null;
        for (Map.Entry<String, Boolean> filter : serverFilters.entrySet()) {
            if (matches(filter.getKey(), indexName, aliases)) {
                result = (result == null || result) && filter.getValue();
            }
        }
        return result;
    }

    private static boolean matches(String filterIndex, String indexName, Set<String> aliases) {
        return Regex.simpleMatch(filterIndex, indexName) || aliases.stream().anyMatch(alias -> Regex.simpleMatch(filterIndex, alias));
    }

    // ---- JSON

    static String message(String type, Object... fieldsAndValues) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            message.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return toJson(message);
    }

    static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> fromJson(String json) throws IOException {
        return MAPPER.readValue(json, Map.class);
    }
}
