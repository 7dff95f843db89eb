package app.observe

import com.altatix.client.observability.DiscoveredCluster
import com.altatix.observability.discover.ClusterRef
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Lists the known clusters and calls [KubeTraceReader.listTraceBackends]
 * on each. Successful contexts become a [DiscoveredCluster] with the
 * backends found; failed contexts still appear, with an error message.
 * Each probe runs under [semaphore].
 */
internal suspend fun TraceDiscoverer.discoverAllClusters(
    semaphore: Semaphore,
): List<DiscoveredCluster> = coroutineScope {
    val contexts = withTimeout { dataSource.discoverClusters() }
        .getOrElse { emptyList() }
    // awaitAll keeps the order of contexts, and each probe turns a failed result into an entry
    // rather than dropping it.
    contexts.map { ref -> async { discoverOneCluster(semaphore, ref) } }.awaitAll()
}

private suspend fun TraceDiscoverer.discoverOneCluster(
    semaphore: Semaphore,
    ref: ClusterRef,
): DiscoveredCluster = semaphore.withPermit {
    // The timeout starts only after the permit is held, so time spent queueing for the semaphore
    // does not count against it.
    withTimeout { kube.listTraceBackends(ref.context, ref.profile) }.fold(
        onSuccess = { DiscoveredCluster(ref.context, it, ref.profile) },
        onFailure = { e ->
            DiscoveredCluster(ref.context, emptyList(), ref.profile, describe(e))
        },
    )
}
