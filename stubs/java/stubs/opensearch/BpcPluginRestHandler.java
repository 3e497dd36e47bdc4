// Part of the stand-in for the maker's OpenSearch plugin (see BpcPluginStandIn): its REST calls under /_bpc, the ones OpenSearchBpcPluginManagerImpl makes.
package stubs.opensearch;

import static org.opensearch.rest.RestRequest.Method.DELETE;
import static org.opensearch.rest.RestRequest.Method.GET;
import static org.opensearch.rest.RestRequest.Method.POST;
import static org.opensearch.rest.RestRequest.Method.PUT;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.opensearch.client.node.NodeClient;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestRequest;

import stubs.opensearch.BpcPluginHub.Reply;

final class BpcPluginRestHandler extends BaseRestHandler {

    private final BpcPluginHub hub;

    BpcPluginRestHandler(BpcPluginHub hub) {
        this.hub = hub;
    }

    @Override
    public String getName() {
        return "bpc_plugin_stand_in";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(GET, "/_bpc/config"),
                new Route(GET, "/_bpc/filter"),
                new Route(PUT, "/_bpc/filter"),
                new Route(DELETE, "/_bpc/filter"),
                new Route(DELETE, "/_bpc/filter/all"),
                new Route(GET, "/_bpc/servers"),
                new Route(POST, "/_bpc/replicationjobs"),
                new Route(POST, "/_bpc/replicationjobs/job/forced_start"),
                new Route(POST, "/_bpc/replicationjobs/job/restart"),
                new Route(POST, "/_bpc/replicationjobs/job/refresh_lookupjoins"),
                new Route(POST, "/_bpc/replicationjobs/refresh_lookupjoins"),
                new Route(POST, "/_bpc/replicationjobs/clear_lookupjoin_caches"),
                new Route(POST, "/_bpc/replicationjobs/tailsync/manual_start"),
                new Route(GET, "/_bpc/replicationjobs/stats"),
                new Route(GET, "/_bpc/replicationjobs/details"),
                new Route(GET, "/_bpc/backupjob/infos"),
                new Route(DELETE, "/_bpc/backupjob"),
                new Route(POST, "/_bpc/backupjob/start"),
                new Route(POST, "/_bpc/backupjob/schedule"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        String call = request.method() + " " + request.path();
        String serverUUID = request.param("serverUUID");
        Map<String, Object> body = request.hasContent() ? BpcPluginHub.fromJson(request.content().utf8ToString()) : Map.of();
        // Answers that wait for a server come later on a websocket thread, not on this one.
        return channel -> handle(call, serverUUID, body).whenComplete((reply, ex) -> {
            Reply answer = ex == null ? reply : BpcPluginHub.error(500, String.valueOf(ex));
            channel.sendResponse(new BytesRestResponse(RestStatus.fromCode(answer.status()), "application/json; charset=UTF-8",
                    BpcPluginHub.toJson(answer.body())));
        });
    }

    private CompletableFuture<Reply> handle(String call, String serverUUID, Map<String, Object> body) {
        switch (call) {
            case "GET /_bpc/replicationjobs/stats":
                return hub.replicationJobStats();
            case "GET /_bpc/backupjob/infos":
                return hub.backupJobInfos();
            case "POST /_bpc/backupjob/start":
                return hub.startBackupJob(body);
            default:
                return CompletableFuture.completedFuture(handleNow(call, serverUUID, body));
        }
    }

    private Reply handleNow(String call, String serverUUID, Map<String, Object> body) {
        switch (call) {
            case "GET /_bpc/config":
                return hub.config();
            case "GET /_bpc/filter":
                return hub.getFilters(serverUUID);
            case "PUT /_bpc/filter":
                return hub.addFilter(body);
            case "DELETE /_bpc/filter":
                return hub.removeFilter(body);
            case "DELETE /_bpc/filter/all":
                return hub.removeAllFilters(body);
            case "GET /_bpc/servers":
                return hub.connectedServers();
            case "POST /_bpc/replicationjobs":
                return hub.orchestrateReplicationJobs(body);
            case "POST /_bpc/replicationjobs/job/forced_start":
                return hub.replicationJobAction("ReplicationJobForcedStartWebsocketMessage", body);
            case "POST /_bpc/replicationjobs/job/restart":
                return hub.replicationJobAction("ReplicationJobRestartWebsocketMessage", body);
            case "POST /_bpc/replicationjobs/tailsync/manual_start":
                return hub.replicationJobAction("TailsyncManualStartWebsocketMessage", body);
            case "POST /_bpc/replicationjobs/job/refresh_lookupjoins":
                return hub.toAllServers("RefreshLookupJoinsOfReplicationJobWebsocketMessage",
                        "replicationJobId", body.get("replicationJobId"), "originator", body.get("originator"));
            case "POST /_bpc/replicationjobs/refresh_lookupjoins":
                return hub.toAllServers("RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage", "originator", body.get("originator"));
            case "POST /_bpc/replicationjobs/clear_lookupjoin_caches":
                return hub.toAllServers("ClearLookupJoinCachesOfReplicationJobsWebsocketMessage", "originator", body.get("originator"));
            case "GET /_bpc/replicationjobs/details":
                return hub.replicationJobsDetails();
            case "DELETE /_bpc/backupjob":
                return hub.toMaster("BackupJobDeleteWebsocketMessage", "deleteAction", body);
            case "POST /_bpc/backupjob/schedule":
                return hub.toMaster("BackupJobScheduleWebsocketMessage", "scheduleAction", body);
            default:
                return BpcPluginHub.error(404, "Unknown call " + call);
        }
    }
}
