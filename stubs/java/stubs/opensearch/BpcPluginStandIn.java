// Stand-in for the maker's OpenSearch plugin ("os-bpc-plugin"): an OpenSearch plugin loaded into the in-process node that serves the /_bpc/* REST calls and the websocket at ws://127.0.0.1:<port>/ws/_bpc which OpenSearchBpcPluginManagerImpl and OpenSearchBpcPluginListener use, relaying between the connected core servers.
package stubs.opensearch;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.client.Client;
import org.opensearch.cluster.ClusterChangedEvent;
import org.opensearch.cluster.ClusterState;
import org.opensearch.cluster.metadata.IndexMetadata;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.lucene.uid.Versions;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsFilter;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.index.Index;
import org.opensearch.core.index.shard.ShardId;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.index.IndexModule;
import org.opensearch.index.VersionType;
import org.opensearch.index.engine.Engine;
import org.opensearch.index.get.GetResult;
import org.opensearch.index.shard.IndexEventListener;
import org.opensearch.index.shard.IndexShard;
import org.opensearch.index.shard.IndexingOperationListener;
import org.opensearch.plugins.ActionPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.rest.RestController;
import org.opensearch.rest.RestHandler;
import org.opensearch.script.ScriptService;
import org.opensearch.search.fetch.subphase.FetchSourceContext;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

/**
 * The plugin class: starts the websocket server with the node, registers the REST handler, and
 * reports document operations and index creation/deletion to the servers whose changes filters
 * match the index (by name or alias, '*' wildcards allowed).
 */
public class BpcPluginStandIn extends Plugin implements ActionPlugin {

    private static final Logger LOGGER = LogManager.getLogger(BpcPluginStandIn.class);

    private final BpcPluginHub hub = new BpcPluginHub();
    private BpcPluginWebsocketServer websocketServer;
    private ClusterService clusterService;

    private final Map<ShardId, IndexShard> shards = new ConcurrentHashMap<>();
    /** Primary index operations that write the source the document already has. */
    private final Set<Engine.Index> unchangedSourceOperations = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService, ScriptService scriptService, NamedXContentRegistry xContentRegistry,
            Environment environment, NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
            IndexNameExpressionResolver indexNameExpressionResolver, Supplier<RepositoriesService> repositoriesServiceSupplier) {
        this.clusterService = clusterService;
        try {
            websocketServer = new BpcPluginWebsocketServer(hub);
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to start the websocket server of the BPC plugin stand-in", ex);
        }
        hub.setWebsocketPort(websocketServer.getPort());
        clusterService.addListener(this::clusterChanged);
        LOGGER.info("BPC plugin stand-in: websocket at ws://127.0.0.1:{}/ws/_bpc", websocketServer.getPort());
        return Collections.emptyList();
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
            IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
            IndexNameExpressionResolver indexNameExpressionResolver, Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of(new BpcPluginRestHandler(hub));
    }

    @Override
    public void onIndexModule(IndexModule indexModule) {
        indexModule.addIndexEventListener(new IndexEventListener() {
            @Override
            public void afterIndexShardCreated(IndexShard indexShard) {
                shards.put(indexShard.shardId(), indexShard);
            }

            @Override
            public void beforeIndexShardClosed(ShardId shardId, IndexShard indexShard, Settings indexSettings) {
                shards.remove(shardId);
            }
        });
        indexModule.addIndexOperationListener(new IndexingOperationListener() {
            @Override
            public Engine.Index preIndex(ShardId shardId, Engine.Index operation) {
                if (operation.origin() == Engine.Operation.Origin.PRIMARY
                        && hub.anyFilterForModifiedSourcesOnly(shardId.getIndexName(), aliasesOf(clusterService.state(), shardId.getIndexName()))) {
                    IndexShard shard = shards.get(shardId);
                    if (shard != null) {
                        GetResult current = shard.getService().get(operation.id(), null, true, Versions.MATCH_ANY,
                                VersionType.INTERNAL, FetchSourceContext.FETCH_SOURCE);
                        if (current.isExists() && operation.source().equals(current.sourceRef())) {
                            unchangedSourceOperations.add(operation);
                        }
                    }
                }
                return operation;
            }

            @Override
            public void postIndex(ShardId shardId, Engine.Index operation, Engine.IndexResult result) {
                boolean unchangedSource = unchangedSourceOperations.remove(operation);
                if (operation.origin() == Engine.Operation.Origin.PRIMARY && result.getResultType() == Engine.Result.Type.SUCCESS) {
                    indexOperation(shardId.getIndexName(), operation.id(), "INDEX", unchangedSource);
                }
            }

            @Override
            public void postIndex(ShardId shardId, Engine.Index operation, Exception ex) {
                unchangedSourceOperations.remove(operation);
            }

            @Override
            public void postDelete(ShardId shardId, Engine.Delete operation, Engine.DeleteResult result) {
                if (operation.origin() == Engine.Operation.Origin.PRIMARY && result.getResultType() == Engine.Result.Type.SUCCESS
                        && result.isFound()) {
                    indexOperation(shardId.getIndexName(), operation.id(), "DELETE", false);
                }
            }
        });
    }

    private void indexOperation(String indexName, String id, String operation, boolean unchangedSource) {
        hub.indexOperation(indexName, aliasesOf(clusterService.state(), indexName), id, operation, unchangedSource);
    }

    private void clusterChanged(ClusterChangedEvent event) {
        for (String indexName : event.indicesCreated()) {
            hub.indexCreated(indexName, aliasesOf(event.state(), indexName));
        }
        for (Index index : event.indicesDeleted()) {
            hub.indexDeleted(index.getName(), aliasesOf(event.previousState(), index.getName()));
        }
    }

    private static Set<String> aliasesOf(ClusterState state, String indexName) {
        IndexMetadata indexMetadata = state.metadata().index(indexName);
        return indexMetadata == null ? Set.of() : indexMetadata.getAliases().keySet();
    }

    @Override
    public void close() throws IOException {
        if (websocketServer != null) {
            websocketServer.close();
        }
    }
}
