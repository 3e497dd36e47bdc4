// Stand-in for the OpenSearch server: the real OpenSearch 2.19.6 node (with the netty4 transport, percolator, reindex and painless plugins) started in-process on 127.0.0.1.
package stubs.opensearch;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.health.ClusterHealthStatus;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.env.Environment;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.painless.PainlessPlugin;
import org.opensearch.percolator.PercolatorPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.transport.Netty4Plugin;

public class OpenSearchNode extends Node {

    private static final Logger LOGGER = LogManager.getLogger(OpenSearchNode.class);

    static {
        // Netty's processor count is set once per JVM; the node must not try to set it again.
        System.setProperty("opensearch.set.netty.runtime.available.processors", "false");
    }

    private OpenSearchNode(Environment environment, Collection<Class<? extends Plugin>> plugins) {
        super(environment, plugins, true);
    }

    /**
     * Starts a single-node cluster with its home, data and snapshot repository under dataDir and
     * waits until it is at least yellow. Extra plugin classes (e.g. other stand-ins) are loaded too.
     */
    @SafeVarargs
    public static OpenSearchNode start(Path dataDir, int httpPort, Class<? extends Plugin>... extraPlugins)
            throws Exception {
        Path home = dataDir.toAbsolutePath();
        Settings settings = Settings.builder()
                .put("cluster.name", "bpc")
                .put("node.name", "bpc-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("transport.port", "9300-9399")
                .put("discovery.type", "single-node")
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .putList("path.repo", home.resolve("snapshots").toString())
                .build();
        Environment environment = InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null,
                () -> "bpc-node");
        List<Class<? extends Plugin>> plugins = new ArrayList<>(List.of(Netty4Plugin.class, PercolatorPlugin.class,
                ReindexPlugin.class, PainlessPlugin.class));
        Collections.addAll(plugins, extraPlugins);

        OpenSearchNode node = new OpenSearchNode(environment, plugins);
        try {
            node.start();
        } catch (RuntimeException e) {
            // A node that failed to start (its port taken, ...) keeps no threads behind.
            node.close();
            throw e;
        }
        ClusterHealthStatus status = node.client().admin().cluster().prepareHealth()
                .setWaitForYellowStatus().setTimeout(TimeValue.timeValueSeconds(60)).get().getStatus();
        if (status == ClusterHealthStatus.RED) {
            node.close();
            throw new IllegalStateException("OpenSearch node did not reach yellow status");
        }
        LOGGER.info("OpenSearch node started on http://127.0.0.1:{} (data {}), status {}", httpPort, home, status);
        return node;
    }

    /**
     * Only feeds the node and cluster ids to the log pattern converters, which can be set once per
     * JVM; left out so a node can be started again in the same JVM (tests).
     */
    @Override
    protected void configureNodeAndClusterIdStateListener(ClusterService clusterService) {
    }

    /**
     * Unlike Node.close(), which only shuts down the thread pool, this also waits up to 30 seconds
     * for the pool's threads to end. An interrupt cuts the wait short and stays set on the thread.
     */
    @Override
    public synchronized void close() throws IOException {
        super.close();
        try {
            awaitClose(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
