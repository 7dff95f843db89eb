/*
 * Checks that trace discovery asks every region of every AWS connection for its X-Ray services
 * over one time window. A refusal, a hang or an unusable connection becomes an error on that
 * region instead of failing the whole discovery.
 */
package app.observe

import com.altatix.client.observability.DiscoveredRunner
import com.altatix.client.observability.XRayService
import com.altatix.observability.discover.AwsTraceConnection
import com.altatix.observability.discover.ClusterRef
import com.altatix.observability.xray.XRayDocument
import com.altatix.observability.xray.XRaySummaries
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import stubs.kube.KubeStandIn

/** How discovery reads each AWS connection's regions. */
class TraceDiscovererTest {
    @Test
    fun `each region answers within the timeout or carries its error, and a connection that cannot be used errs in every region`() {
        // Collects each requested window, to show that all regions share the same one.
        val windows = CopyOnWriteArrayList<Pair<Long, Long>>()
        val client = object : XRayClient {
            override suspend fun listXRayServices(region: String, fromMs: Long, toMs: Long): List<XRayService> {
                windows += fromMs to toMs
                // One region succeeds, one refuses with an exception, and one never answers until
                // it is cancelled.
                return when (region) {
                    "eu-west-1" -> throw CaptureException(403, "not authorized to perform xray:GetServiceGraph")
                    "ap-south-1" -> awaitCancellation()
                    else -> listOf(XRayService("checkout", null, 3, 0))
                }
            }
            // Discovery is not expected to reach these calls; error() throws, so any use fails the
            // test.
            override suspend fun summarize(region: String, fromMs: Long, toMs: Long, filter: String, token: String?): XRaySummaries = error("unused")
            override suspend fun fetchDocuments(region: String, ids: List<String>): List<XRayDocument> = error("unused")
            override fun close() {}
        }
        val directory = object : DiscoveryService {
            override suspend fun discoverRunners(root: Path) = emptyList<DiscoveredRunner>()
            override suspend fun discoverClusters() = emptyList<ClusterRef>()
            // bare lists no regions, yet discovery still asks us-east-1 for it.
            override suspend fun discoverAwsConnections() = listOf(
                AwsTraceConnection("prod", "Prod", "1", listOf("us-east-1", "eu-west-1", "ap-south-1")),
                AwsTraceConnection("gone", "Gone", null, listOf("us-east-1", "us-west-2")),
                AwsTraceConnection("bare", "Bare", null, emptyList()),
            )
        }
        // Looking up the gone connection throws, and its message is expected on each of that
        // connection's regions.
        val xray = object : XRayClients {
            override suspend fun clientFor(connection: String): XRayClient =
                if (connection == "gone") throw CaptureException(403, "the profile's session has expired") else client
        }
        val found = runBlocking {
            // The clock reads 7,200,000 ms, and each region gets 1 second to answer.
            TraceDiscoverer(directory, KubeStandIn(null), xray, { 7_200_000L }, 1.seconds).discover(Path.of("/w"), false)
        }
        // Results follow connection order, then region order; the hung region times out with the
        // timeout in its message.
        assertEquals(
            listOf(
                "prod us-east-1 [checkout] null",
                "prod eu-west-1 [] not authorized to perform xray:GetServiceGraph",
                "prod ap-south-1 [] did not answer in 1 s",
                "gone us-east-1 [] the profile's session has expired",
                "gone us-west-2 [] the profile's session has expired",
                "bare us-east-1 [checkout] null",
            ),
            found.aws.map { "${it.connection} ${it.region} ${it.services} ${it.error}" },
        )
        // Every call used the hour before the clock: 7,200,000 − 3,600,000 = 3,600,000 ms.
        assertEquals(setOf(3_600_000L to 7_200_000L), windows.toSet())
    }
}
