// Stand-in for a port-forward to a Jaeger query or Tempo service in a cluster: no backend can run
// here. It answers the HTTP paths the trace readers fetch from the spans the Kubernetes stand-in's
// file gives that service.
package stubs.kube

import app.observe.CaptureException
import app.observe.TraceBackendConnection
import com.altatix.client.Json
import com.google.protobuf.ByteString
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.ResourceSpans
import io.opentelemetry.proto.trace.v1.ScopeSpans
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.Status
import java.net.URLDecoder
import java.util.HexFormat

/**
 * A backend of [kind] ("jaeger", "tempo", or null for a service that is neither) holding [spans],
 * whose times count from [readAtMs]. A span is held only once it has ended.
 */
internal class BackendStandIn(private val kind: String?, private val spans: List<StoredSpan>, private val readAtMs: Long) : TraceBackendConnection {
    /** A stored span at its time. */
    private inner class Held(val span: StoredSpan) {
        val startNs = (readAtMs - span.startMsAgo) * 1_000_000
        val endNs = startNs + span.durationMs * 1_000_000
        val traceKey = span.trace.lowercase().padStart(32, '0')
        val process get() = Triple(span.service, span.namespace, span.pod)
    }

    override suspend fun fetchBytes(path: String, accept: String): ByteArray {
        val route = path.substringBefore('?')
        val query = path.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val nowNs = System.currentTimeMillis() * 1_000_000
        val held = spans.map(::Held).filter { it.endNs <= nowNs }
        // Jaeger's window is in microseconds, Tempo's in seconds.
        fun window(unitNs: Long) = (query["start"]?.toLong() ?: 0) * unitNs..(query["end"]?.toLong()?.times(unitNs) ?: nowNs)
        val limit = query["limit"]?.toInt() ?: 20
        return when {
            kind == "jaeger" && route == "/api/services" ->
                json(mapOf("data" to held.map { it.span.service }.distinct().sorted()))
            kind == "jaeger" && route == "/api/traces" ->
                json(mapOf("data" to search(held, query["service"], window(1_000), limit).map(::jaegerTrace)))
            kind == "tempo" && route == "/api/v2/search/tag/resource.service.name/values" ->
                json(mapOf("tagValues" to names(held, window(1_000_000_000)).map { mapOf("type" to "string", "value" to it) }))
            kind == "tempo" && route == "/api/search/tag/service.name/values" ->
                json(mapOf("tagValues" to names(held, window(1_000_000_000))))
            // Only a query of the exact form {resource.service.name="…"} is read, and any other q
            // is refused with 400, whereas Tempo evaluates any TraceQL query.
            kind == "tempo" && route == "/api/search" -> {
                val service = query["q"]?.let { q ->
                    TRACEQL.matchEntire(q)?.groupValues?.get(1)?.let(::unescape)
                        ?: throw CaptureException(400, "This Tempo reads only {resource.service.name=\"…\"}.")
                } ?: query["tags"]?.let { unescape(it.removePrefix("service.name=").removeSurrounding("\"")) }
                // Each result here carries only these four fields, while Tempo's search results
                // also give each trace's duration in durationMs.
                json(mapOf("traces" to search(held, service, window(1_000_000_000), limit).map { trace ->
                    val root = trace.firstOrNull { it.span.parent == null } ?: trace.first()
                    mapOf("traceID" to root.span.trace, "rootServiceName" to root.span.service, "rootTraceName" to root.span.name,
                        "startTimeUnixNano" to trace.minOf { it.startNs }.toString())
                }))
            }
            kind == "tempo" && route.startsWith("/api/traces/") -> {
                val key = route.removePrefix("/api/traces/").lowercase().padStart(32, '0')
                // The trace always comes back as OTLP protobuf, whatever accept asks for, while
                // Tempo answers this path with JSON unless protobuf is requested.
                otlp(held.filter { it.traceKey == key }.ifEmpty { throw CaptureException(404, "trace not found") })
            }
            else -> throw CaptureException(404, "${kind ?: "This service"} has no $route.")
        }
    }

    /**
     * Closing does nothing, as no port-forward is ever opened.
     */
    override fun close() {}

    /** The traces, newest first, with a span of [service] starting in [window]; each with all its held spans. */
    private fun search(held: List<Held>, service: String?, window: LongRange, limit: Int): List<List<Held>> =
        held.filter { (service == null || it.span.service == service) && it.startNs in window }
            .map { it.traceKey }.distinct()
            .map { key -> held.filter { it.traceKey == key } }
            .sortedByDescending { trace -> trace.minOf { it.startNs } }
            .take(limit)

    private fun names(held: List<Held>, window: LongRange) =
        held.filter { it.startNs in window }.map { it.span.service }.distinct().sorted()

    /** One trace in Jaeger's JSON: spans with tags and references, and their processes. */
    private fun jaegerTrace(trace: List<Held>): Map<String, Any> {
        val processes = trace.map { it.process }.distinct()
        return mapOf(
            "traceID" to trace.first().span.trace,
            "spans" to trace.map { held ->
                val span = held.span
                val status = span.status.uppercase()
                val tags = span.attributes + listOfNotNull(
                    "span.kind" to span.kind.lowercase(),
                    ("otel.status_code" to status).takeIf { status != "UNSET" },
                )
                mapOf(
                    "traceID" to span.trace, "spanID" to span.span, "operationName" to span.name,
                    "references" to listOfNotNull(span.parent?.let { mapOf("refType" to "CHILD_OF", "traceID" to span.trace, "spanID" to it) }),
                    "startTime" to held.startNs / 1_000, "duration" to (held.endNs - held.startNs) / 1_000,
                    "tags" to jaegerTags(tags) + listOfNotNull(mapOf("key" to "error", "type" to "bool", "value" to true).takeIf { status == "ERROR" }),
                    "processID" to "p${processes.indexOf(held.process) + 1}",
                )
            },
            "processes" to processes.withIndex().associate { (index, process) ->
                "p${index + 1}" to mapOf("serviceName" to process.first, "tags" to jaegerTags(k8s(process)))
            },
        )
    }

    private fun jaegerTags(tags: Map<String, String>) = tags.map { (key, value) -> mapOf("key" to key, "type" to "string", "value" to value) }

    /** One trace as OTLP protobuf, one resource per service, namespace and pod. */
    private fun otlp(trace: List<Held>): ByteArray = ExportTraceServiceRequest.newBuilder().addAllResourceSpans(
        trace.groupBy { it.process }.map { (process, spans) ->
            ResourceSpans.newBuilder()
                .setResource(Resource.newBuilder().addAllAttributes((mapOf("service.name" to process.first) + k8s(process)).map(::keyValue)))
                .addScopeSpans(ScopeSpans.newBuilder().addAllSpans(spans.map { held ->
                    val span = held.span
                    Span.newBuilder().setTraceId(bytes(span.trace)).setSpanId(bytes(span.span))
                        .setParentSpanId(span.parent?.let(::bytes) ?: ByteString.EMPTY)
                        .setName(span.name).setKind(Span.SpanKind.valueOf("SPAN_KIND_" + span.kind.uppercase()))
                        .setStatus(Status.newBuilder().setCode(Status.StatusCode.valueOf("STATUS_CODE_" + span.status.uppercase())))
                        .setStartTimeUnixNano(held.startNs).setEndTimeUnixNano(held.endNs)
                        .addAllAttributes(span.attributes.map(::keyValue))
                        .build()
                }))
                .build()
        },
    ).build().toByteArray()

    private fun k8s(process: Triple<String, String?, String?>) =
        listOfNotNull(process.second?.let { "k8s.namespace.name" to it }, process.third?.let { "k8s.pod.name" to it }).toMap()

    private fun keyValue(entry: Map.Entry<String, String>): KeyValue =
        KeyValue.newBuilder().setKey(entry.key).setValue(AnyValue.newBuilder().setStringValue(entry.value)).build()

    private fun bytes(hex: String): ByteString = ByteString.copyFrom(HexFormat.of().parseHex(hex))

    private fun json(value: Any): ByteArray = Json.mapper.writeValueAsBytes(value)

    private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)

    private fun unescape(text: String) = text.replace(Regex("""\\(.)"""), "$1")

    private companion object {
        val TRACEQL = Regex("""\{\s*resource\.service\.name\s*=\s*"((?:[^"\\]|\\.)*)"\s*}""")
    }
}
