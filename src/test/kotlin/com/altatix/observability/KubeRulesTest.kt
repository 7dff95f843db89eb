/*
 * Tests the rules under the Kubernetes trace jobs without a cluster. Store stands in for a
 * port-forward: it answers every fetch through a lambda of the path and the call number, and it
 * records each path. A test can therefore check both what a reader decoded and which URLs it asked
 * for. The Jaeger and Tempo readers are called directly with a KubeScope, and KubeScope.admits is
 * checked on attribute lookups. KubeTraceCapture is driven with a fixed clock, a subscriber count,
 * and a sink that ends it with a 410 on its third batch.
 */
package com.altatix.observability

import app.observe.CaptureException
import app.observe.JaegerTraceBackendReader
import app.observe.KubeTraceCapture
import app.observe.KubeTraceReader
import app.observe.SpanSink
import app.observe.TempoTraceReader
import app.observe.TraceBackendConnection
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.StartKubeCapture
import com.altatix.observability.kube.KubeScope
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.ResourceSpans
import io.opentelemetry.proto.trace.v1.ScopeSpans
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_SERVER
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/** The rules the Kubernetes jobs rest on: the two readers' decoding, the scope, the capture's polling. */
class KubeRulesTest {
    /** A port-forward that answers each fetch with [answer] of its path and call number, and keeps the paths. */
    private class Store(private val answer: (String, Int) -> ByteArray) : TraceBackendConnection {
        /**
         * A concurrent list, so the test can read the paths while a capture's coroutine appends to
         * them.
         */
        val paths = CopyOnWriteArrayList<String>()
        override suspend fun fetchBytes(path: String, accept: String): ByteArray {
            paths += path
            // The call number is the count before this fetch, so the first fetch is call 0.
            return answer(path, paths.size - 1)
        }
        override fun close() {}
    }

    @Test
    fun `the Jaeger reader decodes ids, parents, kinds and status, and counts a trace's rejected spans once`() = runBlocking {
        // The trace id differs in case and padding between the trace and its spans, yet all of
        // them are read as one trace. Spans 1 to 3 are valid. Span 4 has a parent that is not hex,
        // span 5 is its own parent, and span 6 runs in process p2, whose namespace is other.
        val json = """{"data": [{"traceID": "00ABC", "processes": {
            "p1": {"serviceName": "api", "tags": [{"key": "k8s.namespace.name", "value": "shop"}]},
            "p2": {"serviceName": "db", "tags": [{"key": "k8s.namespace.name", "value": "other"}]}}, "spans": [
          {"traceID": "ABC", "spanID": "1", "operationName": "GET /x", "startTime": 1000, "duration": 5, "processID": "p1",
           "tags": [{"key": "span.kind", "value": "server"}, {"key": "otel.status_code", "value": "OK"}, {"key": "error", "value": true}]},
          {"traceID": "abc", "spanID": "2", "references": [{"refType": "CHILD_OF", "spanID": "1"}], "operationName": "q",
           "startTime": 1001, "duration": 1, "processID": "p1", "tags": [{"key": "span.kind", "value": "weird"}]},
          {"traceID": "abc", "spanID": "3", "parentSpanID": "0", "operationName": "r", "startTime": 1002, "duration": 1,
           "processID": "p1", "tags": [{"key": "otel.status_code", "value": "OK"}]},
          {"traceID": "abc", "spanID": "4", "parentSpanID": "zz", "operationName": "bad", "startTime": 1, "duration": 1, "processID": "p1"},
          {"traceID": "abc", "spanID": "5", "references": [{"refType": "CHILD_OF", "spanID": "5"}], "operationName": "self", "startTime": 1, "duration": 1, "processID": "p1"},
          {"traceID": "abc", "spanID": "6", "operationName": "elsewhere", "startTime": 1, "duration": 1, "processID": "p2"}]}]}"""
        // Every fetch gets the same document, so the second read sees the same trace again.
        val store = Store { _, _ -> json.toByteArray() }
        val reader = JaegerTraceBackendReader()
        val read = reader.readTraces(store, "api", 1_000, 2_000, KubeScope("shop", null))
        // Jaeger takes microseconds, so 1_000 ms becomes start=1000000; at most 200 traces are
        // asked for.
        assertEquals("/api/traces?service=api&start=1000000&end=2000000&limit=200", store.paths.single())
        // Ids are lowercased and left-padded with zeros: trace abc grows to 32 hex digits, and
        // span 1 grows to 16.
        val trace = "0".repeat(29) + "abc"
        // Span 1 has server kind, and its error tag turns the OK status into ERROR; its name GET
        // /x keeps only the method. Span 2 takes its CHILD_OF reference as its parent, and its
        // unknown kind reads as UNSPECIFIED. For span 3, parent 0 means no parent. Times are
        // microseconds times 1000, with end = start + duration: 1000 and 5 give 1_000_000 to
        // 1_005_000.
        assertEquals(
            listOf(
                ObservedSpan(trace, "0000000000000001", null, "api", "GET", "SERVER", "ERROR", 1_000_000, 1_005_000),
                ObservedSpan(trace, "0000000000000002", "0000000000000001", "api", "q", "UNSPECIFIED", "UNSET", 1_001_000, 1_002_000),
                ObservedSpan(trace, "0000000000000003", null, "api", "r", "UNSPECIFIED", "OK", 1_002_000, 1_003_000),
            ),
            read.spans,
        )
        // Spans 4 and 5 are rejected; span 6 is out of scope and is dropped without being counted.
        assertEquals(2, read.rejected)
        // A second read of the same trace returns its spans again but does not count its rejected
        // spans a second time.
        val again = reader.readTraces(store, "api", 1_000, 2_000, KubeScope("shop", null))
        assertEquals(3 to 0, again.spans.size to again.rejected)
    }

    /**
     * Builds one resource with service api in the given namespace.
     */
    private fun resource(namespace: String, vararg spans: Span) = ResourceSpans.newBuilder()
        .setResource(Resource.newBuilder().addAttributes(Spans.keyValue("service.name", "api")).addAttributes(Spans.keyValue("k8s.namespace.name", namespace)))
        .addScopeSpans(ScopeSpans.newBuilder().addAllSpans(spans.toList())).build()

    @Test
    fun `the Tempo reader falls back to a tag search, keeps the scope's resources and reads each trace once`() = runBlocking {
        val trace = "0af7651916cd43dd8448eb211c80319c"
        // In shop there is an error SERVER span and a span that is its own parent; in other there
        // is one span, which the scope drops.
        val export = ExportTraceServiceRequest.newBuilder()
            .addResourceSpans(resource("shop",
                Spans.span(trace, "b7ad6b7169203331", null, "GET /orders", 1_000, 5_000, SPAN_KIND_SERVER, error = true),
                Spans.span(trace, "00abbad3b4a0df1b", "00abbad3b4a0df1b", "loop", 2_000, 3_000)))
            .addResourceSpans(resource("other", Spans.span(trace, "1111111111111111", null, "x", 1_000, 2_000)))
            .build()
        // The TraceQL search fails with 400, so the reader falls back to the tag search. That
        // search returns the trace id in upper case along with an id that is not hex. Every other
        // path is the trace fetch.
        val store = Store { path, _ ->
            when {
                path.startsWith("/api/search?q=") -> throw CaptureException(400, "no TraceQL")
                path.startsWith("/api/search?tags=") -> """{"traces": [{"traceID": "${trace.uppercase()}"}, {"traceID": "../x"}]}""".toByteArray()
                else -> export.toByteArray()
            }
        }
        val reader = TempoTraceReader()
        val read = reader.readTraces(store, "shop api", 1_500, 2_001, KubeScope("shop", null))
        // drop(1) skips the failed TraceQL request, which is still recorded. The tag search works
        // in seconds: start is rounded down (1.5 to 1) and end is rounded up (2.001 to 3). The
        // quoted service name is URL-encoded, the trace is fetched under its lowercase id, and
        // ../x is never fetched.
        assertEquals(
            listOf("/api/search?tags=service.name%3D%22shop+api%22&start=1&end=3&limit=200", "/api/traces/$trace"),
            store.paths.drop(1),
        )
        // Span times come through as given.
        assertEquals(listOf(ObservedSpan(trace, "b7ad6b7169203331", null, "api", "GET", "SERVER", "ERROR", 1_000, 5_000)), read.spans)
        // Only the self-parented loop span is rejected; the span in other is dropped by the scope.
        assertEquals(1, read.rejected)
        // The second read finds the trace already read, so it reports no spans and nothing
        // rejected.
        val again = reader.readTraces(store, "shop api", 1_500, 2_001, KubeScope("shop", null))
        assertEquals(0 to 0, again.spans.size to again.rejected)
        // The second read asks for no /api/traces/ path at all.
        assertFalse(store.paths.drop(3).any { it.startsWith("/api/traces/") })
    }

    @Test
    fun `a scope rejects only a namespace or pod that is present and differs`() {
        // Builds a lookup from attribute name to value, which is the shape admits takes.
        fun attributes(namespace: String?, pod: String?) = mapOf("k8s.namespace.name" to namespace, "k8s.pod.name" to pod)::get
        // With no namespace and no pod, the scope admits everything.
        assertTrue(KubeScope(null, null).admits(attributes("a", "p")))
        // Attributes that are missing never cause a rejection.
        assertTrue(KubeScope("shop", "p1").admits(attributes(null, null)))
        assertTrue(KubeScope("shop", "p1").admits(attributes("shop", "p1")))
        // A namespace that is present and different is rejected.
        assertFalse(KubeScope("shop", null).admits(attributes("other", "p1")))
        // A pod that is present and different is rejected even when the namespace matches.
        assertFalse(KubeScope("shop", "p1").admits(attributes("shop", "p2")))
    }

    @Test
    fun `a kube capture waits for a subscriber, polls from its cursor with an overlap, drops repeats, and a 410 ends it`() = runBlocking {
        // The fixed clock, in milliseconds.
        val now = 10_000_000L
        // Builds a Jaeger trace whose spans each end at the given millisecond and last one
        // millisecond (1000 µs).
        fun trace(id: String, vararg spans: Pair<String, Long>) = """{"traceID": "$id", "processes": {"p": {"serviceName": "api"}}, "spans": [${
            spans.joinToString { (span, endMs) ->
                """{"traceID": "$id", "spanID": "$span", "operationName": "op", "startTime": ${(endMs - 1) * 1000}, "duration": 1000, "processID": "p"}"""
            }}]}"""
        // The answers by call: first a1 with spans 01 and 00. Next comes a1's 01 again plus b2,
        // whose span ends 30 s after now. Last comes c3.
        val answers = listOf(
            listOf(trace("a1", "01" to now - 100_000, "00" to now)), // span 00 is rejected
            listOf(trace("a1", "01" to now - 100_000), trace("b2", "02" to now + 30_000)),
            listOf(trace("c3", "03" to now)),
        )
        // Calls past the third repeat the third answer.
        val store = Store { _, call -> """{"data": [${answers[minOf(call, 2)].joinToString()}]}""".toByteArray() }
        // There are no backends to list, and opening any backend yields the store.
        val reader = object : KubeTraceReader {
            override suspend fun listTraceBackends(context: String, profile: String?) = emptyList<KubeTraceBackend>()
            override suspend fun openBackend(context: String, profile: String?, backend: KubeTraceBackend): TraceBackendConnection = store
        }
        val batches = CopyOnWriteArrayList<Pair<String, SpanBatch>>()
        // Records the first two batches; the third ingest throws 410, which ends the capture.
        val sink = object : SpanSink {
            override suspend fun ingest(runId: String, spans: SpanBatch): Int {
                if (batches.size == 2) throw CaptureException(410, "Capture has ended.")
                batches += runId to spans
                return spans.spans.size
            }
        }
        // Nobody subscribes yet.
        val subscribers = MutableStateFlow(0)
        val request = StartKubeCapture("c", "ctx", null, KubeTraceBackend("jaeger", "obs", "jaeger-query", 16686), "api", services = listOf("api"))
        // clock always returns now, so every window ends at now; polls run 10 ms apart.
        val capture = KubeTraceCapture(request, reader, subscribers, clock = { now }, pollDelay = 10.milliseconds).openSink(sink)
        // With no subscriber, 100 ms pass without a single fetch.
        delay(100)
        assertEquals(0, store.paths.size)
        subscribers.value = 1
        // Waits for three fetches.
        withTimeout(5_000) { while (store.paths.size < 3) delay(10) }
        // Leaves time for more polls in case the 410 had not stopped the capture; the check below
        // expects exactly three. In the second window the last poll was at now, later than 01's
        // end at now - 100_000, so start = now - 60_000. In the third window b2's end at now +
        // 30_000 is the later one, so start = now - 30_000.
        delay(200)
        capture.close()
        // First the last 15 minutes; then from a minute before the later of the last poll and the newest span end.
        assertEquals(
            listOf(now - 900_000, now - 60_000, now - 30_000).map { "/api/traces?service=api&start=${it * 1000}&end=${now * 1000}&limit=200" },
            store.paths,
        )
        // The first batch is span 01, with span 00 counted as rejected. The second batch is only
        // 02, because a1's 01 repeats and is dropped. c3's batch ran into the 410.
        assertEquals(listOf("01" to 1, "02" to 0), batches.map { (_, batch) -> batch.spans.single().spanId.takeLast(2) to batch.rejected })
    }
}
