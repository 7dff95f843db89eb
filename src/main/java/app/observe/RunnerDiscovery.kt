package app.observe

import com.altatix.client.observability.DiscoveredRunner
import java.nio.file.Path

/**
 * Discovers the runners for [path]. Failures are swallowed and yield an
 * empty list.
 */
internal suspend fun TraceDiscoverer.discoverRunnersOrEmpty(path: Path): List<DiscoveredRunner> =
    withTimeout { dataSource.discoverRunners(path) }.getOrElse { emptyList() }
