package app.observe

import com.altatix.client.Json
import com.altatix.observability.ObservedSpan
import com.altatix.observability.kube.KubeScope
import com.altatix.observability.kube.TraceBackendReader
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.trace.v1.ResourceSpans
import tools.jackson.databind.JsonNode
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * A Tempo-protocol [TraceBackendReader]: lists service names and fetches traces on demand,
 * then maps them through [OtlpSpanMapper].
 *
 * Each trace is fetched once: a trace ID that was already mapped is skipped on later reads.
 */
class TempoTraceReader(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : TraceBackendReader {

    /** Traces already mapped, keyed by their ID left-padded to 32 digits. */
    private val seenTraceIds = HashSet<String>()

    override suspend fun listServices(client: TraceBackendConnection): List<String> {
        // `end` is pushed one second past now; the search covers the last day.
        val end = nowMillis() / 1000 + 1
        val range = "start=${end - 86_400}&end=$end"

        // The endpoints are tried in order until one yields a service name. The root service
        // name is a last resort: it names only the service that opened each trace.
        val candidates = listOf(
            "/api/v2/search/tag/resource.service.name/values?$range" to ::parseTagValuesV2,
            "/api/search/tag/service.name/values?$range" to ::parseTagValuesV1,
            "/api/search?$range&limit=200" to ::parseRootServiceNames
        )
        var completed = false
        var lastError: Exception? = null
        for ((path, parse) in candidates) {
            try {
                val root = Json.mapper.readTree(client.fetchBytes(path, "application/json"))
                // The placeholder is dropped, so a search that shows only pending roots yields no
                // names and the loop goes on.
                val services = parse(root).filter { it.isNotBlank() && it != PendingRootService }
                completed = true
                if (services.isNotEmpty()) return services.distinct().sorted()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                lastError = exception
            }
        }
        // An endpoint that answered but named no services counts as completed, so an empty list
        // comes back instead of an earlier endpoint's error.
        if (!completed) lastError?.let { throw it }
        return emptyList()
    }

    override suspend fun readTraces(
        client: TraceBackendConnection,
        serviceName: String,
        startMillis: Long,
        endMillis: Long,
        scope: KubeScope,
    ): TraceBackendReader.Read {
        // The start is truncated and the end rounded up to whole seconds so the window still
        // covers both bounds; startMillis 1500 and endMillis 2001 give start=1&end=3.
        val range = "start=${startMillis / 1000}&end=${(endMillis + 999) / 1000}&limit=200"
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled again.
        val encodedQuery = URLEncoder.encode(
            "{resource.service.name=\"${serviceName.replace("\\", "\\\\").replace("\"", "\\\"")}\"}",
            Charsets.UTF_8
        )
        // Search by TraceQL first; if that request or its parsing fails, fall back to a tag search.
        val root = try {
            Json.mapper.readTree(client.fetchBytes("/api/search?q=$encodedQuery&$range", "application/json"))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The tag value is quoted when it holds whitespace, `"` or `=`.
            val quote = serviceName.any { it.isWhitespace() || it == '"' || it == '=' }
            val value = if (quote) "\"${serviceName.replace("\"", "\\\"")}\"" else serviceName
            val encodedTags = URLEncoder.encode("service.name=$value", Charsets.UTF_8)
            Json.mapper.readTree(client.fetchBytes("/api/search?tags=$encodedTags&$range", "application/json"))
        }
        // IDs are lower-cased before the pattern check, so upper-case hex from the search is still
        // fetched.
        val traceIds = root.path("traces")
            .mapNotNull { JsonScalars.asScalarText(it.path("traceID"))?.lowercase(Locale.ROOT) }
            // The ID is spliced into a request path, so anything shaped oddly is not sent.
            .filter { it.matches(TraceIdPattern) }

        val spans = ArrayList<ObservedSpan>()
        var rejected = 0
        var firstFailure: Exception? = null
        for (traceId in traceIds) {
            // Padding makes IDs that differ only in leading zeros share a key, e.g. "abc" and
            // "0000000000000000000000000000000abc".
            val seenKey = traceId.padStart(32, '0')
            if (seenKey in seenTraceIds) continue
            try {
                val trace = parseSpans(
                    client.fetchBytes("/api/traces/$traceId", "application/protobuf"),
                    scope
                )
                spans.addAll(trace.spans)
                rejected += trace.rejected
                // The ID is marked seen only after its spans are mapped, so a trace whose fetch or
                // parse failed is tried again on a later read.
                seenTraceIds.add(seenKey)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // One failed trace must not hide the rest; the first failure is kept.
                firstFailure = firstFailure ?: exception
            }
        }
        // Rejected spans count as a result, so the first failure is thrown only when no trace gave
        // any spans or rejections.
        if (spans.isEmpty() && rejected == 0 && firstFailure != null) throw firstFailure
        return TraceBackendReader.Read(spans, rejected)
    }

    private fun parseTagValuesV2(root: JsonNode): List<String> =
        root.path("tagValues").mapNotNull { JsonScalars.asScalarText(it.path("value")) }

    private fun parseTagValuesV1(root: JsonNode): List<String> =
        root.path("tagValues").mapNotNull { JsonScalars.asScalarText(it) }

    private fun parseRootServiceNames(root: JsonNode): List<String> =
        root.path("traces").mapNotNull { JsonScalars.asScalarText(it.path("rootServiceName")) }

    companion object {
        /** Placeholder a search shows instead of a root service name. Never a real service. */
        private const val PendingRootService = "<root span not yet received>"

        /** Lower-case hex trace IDs of 1 to 32 digits. */
        private val TraceIdPattern = Regex("[0-9a-f]{1,32}")

        /** Decodes an OTLP protobuf trace payload and maps it into the tracing domain. */
        fun parseSpans(bytes: ByteArray, scope: KubeScope): TraceBackendReader.Read {
            val trace = ExportTraceServiceRequest.parseFrom(bytes)
            // Resource spans whose resource the scope does not admit are dropped whole.
            val admitted = trace.resourceSpansList.filter { resourceSpans ->
                scope.admits { resourceSpans.findResourceAttribute(it) }
            }
            // The request is rebuilt with only the admitted resource spans, so the mapper never
            // sees resources the scope rejects.
            val scoped = trace.toBuilder().clearResourceSpans().addAllResourceSpans(admitted).build()
            val batch = OtlpSpanMapper.toSpanBatch(scoped)
            return TraceBackendReader.Read(batch.spans, batch.rejected)
        }

        private fun ResourceSpans.findResourceAttribute(key: String): String? =
            resource.attributesList.firstOrNull { it.key == key }?.value?.stringValue
    }
}
