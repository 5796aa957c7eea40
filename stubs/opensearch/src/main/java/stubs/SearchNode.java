/* Stand-in search server for development and tests: a single OpenSearch node with the HTTP transport on
   127.0.0.1:9200 (or the port given as the second argument), its data kept in the folder given as the first. */
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

public class SearchNode extends Node {

    private SearchNode(Settings settings) {
        // Only the Netty4 plugin loads here, unlike an OpenSearch distribution, so bundled modules
        // such as painless and analysis-common are missing.
        super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "stub-node"),
                Collections.singletonList(Netty4Plugin.class), true);
    }

    public static void main(String[] args) throws Exception {
        Path home = Paths.get(args.length > 0 ? args[0] : "target/search-node").toAbsolutePath();
        Settings settings = Settings.builder()
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .put("cluster.name", "terminal-event-stub")
                .put("node.name", "stub-node")
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", args.length > 1 ? args[1] : "9200")
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        SearchNode node = new SearchNode(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception ignored) {
                // stopping anyway
            }
        }));
        node.start();
        // the node's threads are daemons: keep the JVM alive until it is stopped
        Thread.currentThread().join();
    }
}
