package app.observe

import com.altatix.client.observability.DiscoveredAws
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Lists the AWS trace connections and scans each of them in parallel,
 * sharing [semaphore] between the scans. If the listing fails, nothing
 * is scanned and the result is empty.
 */
internal suspend fun TraceDiscoverer.discoverAllRegions(
    semaphore: Semaphore,
): List<DiscoveredAws> = coroutineScope {
    // The listing takes no permit from semaphore; only the per-connection scans share it, so the
    // listing is never held up by scans.
    val connections = withTimeout { dataSource.discoverAwsConnections() }
        .getOrElse { emptyList() }
    // Fan out one async per connection so distinct connections scan in
    // parallel.
    connections
        .map { connection -> async { discoverRegionsWithPermit(semaphore, connection) } }
        .awaitAll()
        .flatten()
}
