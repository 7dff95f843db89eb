package app.observe

import com.altatix.cache.MemoryPolicy
import com.altatix.client.observability.DiscoveredAws
import com.altatix.client.observability.TraceDiscovery
import com.altatix.observability.discover.AwsTraceConnection
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Builds the trace-discovery catalogue for a workspace root and keeps it in a cache keyed by that root.
 * AWS connections are asked per region; a region that fails carries its error instead of results.
 */
class TraceDiscoverer(
    internal val dataSource: DiscoveryService,
    internal val kube: KubeTraceReader,
    private val xrayClients: XRayClients,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val timeout: Duration = 6.seconds,
    cacheClock: (() -> Long)? = null,
) {
    val cache =
        KeyedCache<String, TraceDiscovery>(
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
            cachePolicy,
            cacheClock,
        )

    /** Discover against [root]; [refresh] returns a fresh catalogue, otherwise a cached one. */
    suspend fun discover(
        root: Path,
        refresh: Boolean,
    ): TraceDiscovery {
        // Paths that differ only in spelling get separate cache entries.
        val key = root.toString()
        if (refresh) cache.remove(key)
        return cache.get(key) {
            discoverAll(root)
        }
    }

    /**
     * Runs the three lookups in parallel; the last two share a limit of six concurrent calls.
     */
    private suspend fun discoverAll(root: Path): TraceDiscovery =
        coroutineScope {
            // One pool of six permits is shared by all AWS connections and the cluster lookup; the
            // runner scan is not limited.
            val semaphore = Semaphore(6)
            val runnersReader = async { discoverRunnersOrEmpty(root) }
            val awsReader = async { discoverAllRegions(semaphore) }
            val clusterReader = async { discoverAllClusters(semaphore) }
            val runners = runnersReader.await()
            val aws = awsReader.await()
            val clusters = clusterReader.await()
            // The timestamp is taken only after all three lookups have finished.
            val time = clock()
            TraceDiscovery(runners, aws, clusters, time)
        }

    /** Lists the regions of [connection] under a permit of [semaphore]. */
    internal suspend fun discoverRegionsWithPermit(semaphore: Semaphore, connection: AwsTraceConnection): List<DiscoveredAws> =
        semaphore.withPermit { discoverRegions(connection) }

    /**
     * Lists every region of [connection], falling back to us-east-1 when it names none.
     */
    private suspend fun discoverRegions(connection: AwsTraceConnection): List<DiscoveredAws> {
        // Duplicates are dropped so each region gets one entry and one key in the map; a
        // connection with no regions yields a single us-east-1 entry.
        val regions = connection.regions.distinct().ifEmpty { listOf("us-east-1") }

        // One entry per region, with the services and error that [entry] gives for it.
        fun discovered(entry: (String) -> Pair<List<String>, String?>): List<DiscoveredAws> =
            regions.map { region ->
                val (services, error) = entry(region)
                DiscoveredAws(connection.id, connection.name, connection.account, region, services, error)
            }

        val clientResult = withTimeout { xrayClients.clientFor(connection.id) }
        val clientError = clientResult.exceptionOrNull()
        if (clientError != null) {
            // When no client can be had, every region carries the same error and no services.
            return discovered { emptyList<String>() to describe(clientError) }
        }
        val xrayClient = clientResult.getOrThrow()
        try {
            // Taken once so all regions of this connection are probed with the same time.
            val now = clock()
            // Probe the regions in parallel, each bounded by the timeout.
            val listed =
                coroutineScope {
                    regions
                        .map { region ->
                            async { region to withTimeout { xrayClient.listXRayServices(region, now - 3_600_000L, now).map { it.name } } }
                        }.awaitAll()
                        .toMap()
                }

            return discovered { region ->
                val result = listed.getValue(region)
                val error = result.exceptionOrNull()
                if (error == null) {
                    result.getOrThrow() to null
                } else {
                    emptyList<String>() to describe(error)
                }
            }
        } finally {
            // NonCancellable lets the client be closed even when the region probes were cancelled
            // or timed out.
            withContext(NonCancellable) { xrayClient.close() }
        }
    }

    /** Runs [block] within [timeout]; failures other than cancellation come back as a failed [Result]. */
    internal suspend fun <T> withTimeout(block: suspend () -> T): Result<T> =
        try {
            Result.success(kotlinx.coroutines.withTimeout(timeout) { block() })
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("did not answer in ${timeout.inWholeSeconds} s"))
        } catch (e: CancellationException) {
            // Genuine cancellation is rethrown rather than wrapped, so cancelling discovery still
            // stops it.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    // Falls back to the class name when the error has no message.
    internal fun describe(error: Throwable): String = error.message ?: error.javaClass.simpleName

    companion object {
        private val cachePolicy =
            MemoryPolicy(
                maxSize = 16,
                ttl = java.time.Duration.ofSeconds(60),
            )
    }
}
