// Stand-in for AWS X-Ray and the saved AWS connections: AWS cannot be reached here. It reads the
// connections and the segment documents of one JSON file instead.
package stubs.xray

import app.observe.CaptureException
import app.observe.XRayClients
import app.observe.XRayClient
import com.altatix.client.Json
import com.altatix.client.observability.XRayService
import com.altatix.observability.discover.AwsTraceConnection
import com.altatix.observability.xray.XRayDocument
import com.altatix.observability.xray.XRaySummaries
import java.math.BigDecimal
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * The AWS connections of [file] and what X-Ray holds for each of them; none without a file.
 *
 * The file is `{"connections": [{"id", "name", "account", "regions", "refused", "segments"}]}`:
 * `refused` lists the regions where X-Ray refuses the connection's identity (403), `segments` maps
 * a region to the segment documents X-Ray holds there, subsegments inside. A negative `start_time`
 * or `end_time` counts seconds back from when the file is read, at the first call that needs it.
 */
class XRayStandIn(private val file: Path?) : XRayClients {
    private val saved by lazy { file?.let(::read).orEmpty() }

    /** The saved AWS connections, as discovery lists them. */
    fun connections(): List<AwsTraceConnection> =
        saved.map { AwsTraceConnection(it.id, it.name, it.account, it.regions) }

    /**
     * An X-Ray client through the connection [connection]; an unknown one is refused with 400, as
     * DefaultObservability refuses a connection that cannot be used.
     */
    override suspend fun clientFor(connection: String): XRayClient =
        saved.firstOrNull { it.id == connection }?.let(::Client)
            ?: throw CaptureException(400, "There is no AWS connection $connection.")

    /** A connection as the file saves it. */
    private class Saved(
        val id: String,
        val name: String,
        val account: String?,
        val regions: List<String>,
        val refused: List<String> = emptyList(),
        val segments: Map<String, List<ObjectNode>> = emptyMap(),
    ) {
        /** The segment documents by region, their relative times made absolute. */
        lateinit var held: Map<String, List<Segment>>
    }

    /** One segment document and what X-Ray indexes it by. */
    private class Segment(val traceId: String, val service: String?, val origin: String?, val startMs: Long, val failed: Boolean, val json: String)

    /** X-Ray in the regions of [connection]. */
    private class Client(private val connection: Saved) : XRayClient {
        /** GetTraceSummaries: the ids of traces with a segment of a filtered service starting in the window. */
        override suspend fun summarize(region: String, fromMs: Long, toMs: Long, filter: String, token: String?): XRaySummaries {
            val services = servicePattern.findAll(filter).map { it.groupValues[1] }.toSet()
            val ids = segments(region, "GetTraceSummaries")
                .filter { it.service in services && it.startMs in fromMs..toMs }
                .map { it.traceId }
                .distinct()
            val from = token?.toInt() ?: 0
            return XRaySummaries(ids.drop(from).take(PAGE), (from + PAGE).takeIf { it < ids.size }?.toString())
        }

        /** BatchGetTraces: the segment documents of each known trace of [ids]. */
        override suspend fun fetchDocuments(region: String, ids: List<String>): List<XRayDocument> {
            val traces = segments(region, "BatchGetTraces").groupBy { it.traceId }
            return ids.mapNotNull { id -> traces[id]?.let { XRayDocument(id, it.map(Segment::json)) } }
        }

        /** GetServiceGraph: each service with a segment starting in the window, busiest first. */
        override suspend fun listXRayServices(region: String, fromMs: Long, toMs: Long): List<XRayService> =
            segments(region, "GetServiceGraph")
                .filter { it.service != null && it.startMs in fromMs..toMs }
                .groupBy { it.service!! }
                .map { (name, all) -> XRayService(name, all.first().origin, all.size.toLong(), all.count { it.failed }.toLong()) }
                .sortedByDescending { it.requests }

        override fun close() {}

        private fun segments(region: String, action: String): List<Segment> {
            if (region in connection.refused) {
                throw CaptureException(403, "${connection.name} is not authorized to perform xray:$action in $region")
            }
            return connection.held[region].orEmpty()
        }
    }

    private companion object {
        const val PAGE = 5
        val servicePattern = Regex("""service\("([^"]*)"\)""")

        class SavedFile(val connections: List<Saved> = emptyList())

        fun read(path: Path): List<Saved> {
            val now = BigDecimal.valueOf(System.currentTimeMillis(), 3)
            return Json.mapper.readValue(path.toFile(), SavedFile::class.java).connections.onEach { connection ->
                connection.held = connection.segments.mapValues { (_, documents) ->
                    documents.map { document ->
                        anchor(document, now)
                        val top = document.path("type").asString("") != "subsegment"
                        Segment(
                            document.path("trace_id").asString(""),
                            if (top) document.path("name").asString(null) else null,
                            document.path("origin").asString(null),
                            document.path("start_time").decimalValue(BigDecimal.ZERO).movePointRight(3).toLong(),
                            document.path("error").asBoolean(false) || document.path("fault").asBoolean(false),
                            document.toString(),
                        )
                    }
                }
            }
        }

        /** Makes the negative times of [node] and its subsegments seconds before [now]. */
        fun anchor(node: JsonNode, now: BigDecimal) {
            if (node is ObjectNode) {
                for (key in listOf("start_time", "end_time")) {
                    val time = node[key]
                    if (time != null && time.isNumber && time.decimalValue().signum() < 0) node.put(key, now + time.decimalValue())
                }
            }
            node.path("subsegments").forEach { anchor(it, now) }
        }
    }
}
