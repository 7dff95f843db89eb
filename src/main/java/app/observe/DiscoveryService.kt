package app.observe

import com.altatix.client.observability.DiscoveredRunner
import com.altatix.observability.discover.AwsTraceConnection
import com.altatix.observability.discover.ClusterRef
import java.nio.file.Path

/**
 * Find what already runs here: repos carrying observability config, clusters in the kubeconfigs,
 * and AWS trace connections.
 */
interface DiscoveryService {
    /** Already‑instrumented runners under `root`. */
    suspend fun discoverRunners(root: Path): List<DiscoveredRunner>

    /** Clusters in the kubeconfigs. */
    suspend fun discoverClusters(): List<ClusterRef>

    /** AWS trace connections. */
    suspend fun discoverAwsConnections(): List<AwsTraceConnection>

    companion object {
        /** Returns nothing. */
        private val EMPTY: DiscoveryService = object : DiscoveryService {
            // Every call returns an empty list without any I/O; root is ignored.
            override suspend fun discoverRunners(root: Path) = emptyList<DiscoveredRunner>()
            override suspend fun discoverClusters() = emptyList<ClusterRef>()
            override suspend fun discoverAwsConnections() = emptyList<AwsTraceConnection>()
        }
    }
}
