package app.observe

import com.altatix.client.Json
import com.altatix.observability.ObservedSpan
import com.altatix.observability.kube.KubeScope
import com.altatix.observability.kube.TraceBackendReader
import java.net.URLEncoder
import tools.jackson.databind.JsonNode

/**
 * Reads one Jaeger-compatible Kubernetes trace backend through its REST API
 * (`/api/services`, `/api/traces`), decoding the traces straight into
 * [ObservedSpan]s for the requesting scope. Every call returns all decoded
 * spans of the traces it reads; each trace's count of spans that could not be
 * decoded is added to the result only the first time that trace is read.
 */
class JaegerTraceBackendReader : TraceBackendReader {
    /**
     * Trace ids already counted, so each trace is counted once across calls.
     */
    private val seenTraceIds = HashSet<String>()

    /**
     * Blank and non-scalar service names are dropped, and the result is deduplicated and sorted.
     */
    override suspend fun listServices(connection: TraceBackendConnection): List<String> =
        Json.mapper.readTree(connection.fetchBytes("/api/services", "application/json"))
            .path("data")
            .mapNotNull { node -> JsonScalars.asScalarText(node) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

    override suspend fun readTraces(
        connection: TraceBackendConnection,
        service: String,
        startMillis: Long,
        endMillis: Long,
        scope: KubeScope,
    ): TraceBackendReader.Read {
        // Milliseconds become Jaeger's microseconds; for example, a start of 1700 is sent as 1700000.
        val query = "start=${startMillis * 1000}&end=${endMillis * 1000}&limit=$TRACE_LIMIT"
        val path = "/api/traces?service=${
            URLEncoder.encode(service, Charsets.UTF_8)
        }&$query"
        val traces = parseTraces(connection.fetchBytes(path, "application/json"), scope)
        val spans = traces.flatMap { it.spans }
        // The filter has a side effect: add() is true only for an id not yet in the set, so only a
        // trace's first read adds its count of undecodable spans. Its decoded spans are returned
        // on every read.
        val scanned = traces.filter { seenTraceIds.add(it.traceId) }.sumOf { it.spanCount }
        return TraceBackendReader.Read(spans, scanned)
    }

    /**
     * One trace's decoded spans and the number of its spans that could not be
     * decoded.
     */
    private class TraceSpans(
        val traceId: String,
        val spans: List<ObservedSpan>,
        val spanCount: Int,
    )

    companion object {
        /** Maximum number of traces requested per call. */
        private const val TRACE_LIMIT = 200

        private val HEX = Regex("[0-9a-f]+")
        private val VALID_SPAN_KINDS = setOf("SERVER", "CLIENT", "PRODUCER", "CONSUMER", "INTERNAL")

        /**
         * Decodes Jaeger `/api/traces` JSON into the spans the scope admits,
         * per trace.
         */
        private fun parseTraces(bytes: ByteArray, scope: KubeScope): List<TraceSpans> {
            val traces = Json.mapper.readTree(bytes).path("data")
            return traces.mapIndexed { index, trace ->
                val processes = trace.path("processes")
                val decoded = mutableListOf<ObservedSpan>()
                var skipped = 0
                trace.path("spans").forEach { spanNode ->
                    val process =
                        JsonScalars
                            .asScalarText(spanNode.path("processID"))
                            ?.let { processes.get(it) } ?: spanNode.get("process")
                    val processTags = parseTags(process?.path("tags"))
                    // Spans the scope does not admit are dropped without counting toward skipped.
                    if (scope.admits(processTags::get)) {
                        val service = JsonScalars.asScalarText(process?.path("serviceName")).orEmpty()
                        val span = parseSpan(spanNode, service)
                        if (span == null) {
                            skipped++
                        } else {
                            decoded.add(span)
                        }
                    }
                }
                val traceId =
                    JsonScalars
                        .asScalarText(trace.path("traceID"))
                        ?.lowercase()
                        ?.trimStart('0')
                        ?: "#$index"
                TraceSpans(traceId, decoded, skipped)
            }
        }

        private fun parseSpan(
            node: JsonNode,
            serviceName: String,
        ): ObservedSpan? {
            val traceId = normalizeId(JsonScalars.asScalarText(node.path("traceID")), 32) ?: return null
            val spanId = normalizeId(JsonScalars.asScalarText(node.path("spanID")), 16) ?: return null
            // The parent is the CHILD_OF reference's span, else a non-zero
            // parentSpanID on the span itself; a parent id that is present but
            // malformed rejects the span.
            val parentSpanId =
                (
                    JsonScalars.asScalarText(
                        node
                            .path("references")
                            .firstOrNull { JsonScalars.asScalarText(it.path("refType")) == "CHILD_OF" }
                            ?.path("spanID"),
                    )
                        ?: JsonScalars
                            .asScalarText(node.path("parentSpanID"))
                            ?.takeIf { it.trimStart('0').isNotEmpty() }
                )?.let { normalizeId(it, 16) ?: return null }
            // Jaeger times are microseconds; spans carry nanoseconds.
            val startMicros = JsonScalars.asScalarText(node.path("startTime"))?.toLongOrNull() ?: return null
            val durationMicros = JsonScalars.asScalarText(node.path("duration"))?.toLongOrNull() ?: return null
            // A span naming itself as parent is rejected, as are a non-positive start and a
            // negative duration.
            if (spanId == parentSpanId ||
                startMicros <= 0 ||
                durationMicros < 0 ||
                startMicros > Long.MAX_VALUE / 1000 - durationMicros
            ) {
                return null
            }
            val tags = parseTags(node.path("tags"))
            val spanKind =
                tags["span.kind"]?.uppercase()?.takeIf { it in VALID_SPAN_KINDS } ?: "UNSPECIFIED"
            val spanStatus =
                when {
                    // An error=true tag wins over otel.status_code=OK.
                    tags["error"] == "true" || tags["otel.status_code"] == "ERROR" -> "ERROR"
                    tags["otel.status_code"] == "OK" -> "OK"
                    else -> "UNSET"
                }
            val operationName = JsonScalars.asScalarText(node.path("operationName")).orEmpty()
            // The shared formatter renders the operation name from the span's
            // tags and whether any of them is a db.* attribute.
            val operation =
                OtlpSpanMapper.formatOperation(
                    operation = operationName,
                    attribute = { key: String -> tags[key] },
                    isDb = tags.keys.any { it.startsWith("db.") },
                )
            return ObservedSpan(
                traceId = traceId,
                spanId = spanId,
                parentId = parentSpanId,
                service = OtlpSpanMapper.sanitizeOrDefault(serviceName, "unknown"),
                operation = operation,
                kind = spanKind,
                status = spanStatus,
                startNs = startMicros * 1000,
                endNs = (startMicros + durationMicros) * 1000,
            )
        }

        /**
         * Reads a Jaeger tag array into a map of key to value text, skipping
         * tags without a key or a value.
         */
        private fun parseTags(node: JsonNode?): Map<String, String> =
            node?.mapNotNull { tag ->
                val key = JsonScalars.asScalarText(tag.path("key")) ?: return@mapNotNull null
                // A tag whose value is not scalar text is dropped. With duplicate keys, toMap
                // keeps the last value.
                JsonScalars.asScalarText(tag.path("value"))?.let { key to it }
            }?.toMap().orEmpty()

        /**
         * Normalizes a hex id to lowercase, left-padded with zeros to [length].
         * Returns null when the id is missing, empty, longer than [length], not
         * hex, or all zero.
         */
        private fun normalizeId(
            value: String?,
            length: Int,
        ): String? {
            val id = value?.lowercase() ?: return null
            if (id.isEmpty() || id.length > length || !HEX.matches(id)) {
                return null
            }
            // For example, "ABC" at length 16 becomes "0000000000000abc".
            return if (id.all { it == '0' }) null else id.padStart(length, '0')
        }
    }
}
