/*
 * Runs a real TraceRelay on a local port and posts OTLP exports to it over HTTP. Launch options
 * give a launch the endpoint and a header=token pair for its source. The tests check that spans
 * reach the sink under that source, with rejected spans reported back in the OTLP response.
 * Missing tokens, browser origins, wrong content types or encodings, oversize bodies and too many
 * concurrent batches are each refused with their own status.
 */
package app.observe

import com.altatix.observability.SessionFixture
import com.altatix.observability.SpanBatch
import com.altatix.observability.Spans
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The relay's answers to what an exporter, a browser page or a flood may send it. */
class TraceRelayTest {
    /**
     * One good span and one that the relay is expected to report as rejected.
     */
    private val export = Spans.export(
        "api" to listOf(
            Spans.span("0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b", null, "GET", 1_000, 2_000),
            Spans.span("0af7651916cd43dd8448eb211c80319c", "0000000000000000", null, "bad id", 1_000, 2_000),
        ),
    )

    /**
     * Headers come as name, value pairs; the body is posted raw to the traces endpoint from the
     * launch options.
     */
    private fun post(tags: Map<String, String>, body: ByteArray, vararg headers: String): CompletableFuture<HttpResponse<ByteArray>> {
        val request = HttpRequest.newBuilder(URI.create(tags.getValue("OTEL_EXPORTER_OTLP_TRACES_ENDPOINT")))
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
        headers.toList().chunked(2).forEach { (name, value) -> request.header(name, value) }
        return HttpClient.newHttpClient().sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray())
    }

    @Test
    fun `spans reach the sink under the token's source, and rejected ones are reported back`() = runBlocking {
        val received = mutableListOf<Pair<String, SpanBatch>>()
        val relay = TraceRelay(listOf("api"), object : SpanSink {
            // The sink answers with the batch's rejected count, which the relay is expected to
            // return as partialSuccess.rejectedSpans.
            override suspend fun ingest(runId: String, spans: SpanBatch): Int = spans.rejected.also { received += runId to spans }
        })
        relay.use {
            relay.start()
            val response = SessionFixture.export(relay.launchOptions("api"), export)
            assertEquals(200, response.statusCode())
            assertEquals(1, ExportTraceServiceResponse.parseFrom(response.body()).partialSuccess.rejectedSpans)
            assertEquals("api", received.single().first)
            assertEquals(listOf("b7c831c35306241b"), received.single().second.spans.map { it.spanId })
            // A source outside the relay's list gets no launch options at all.
            assertEquals(emptyMap(), relay.launchOptions("other"))
        }
    }

    @Test
    fun `requests without the token, from a page, not plain protobuf, too large or too many are refused`() = runBlocking {
        // gate holds every ingest open and entered counts how many got in, so the relay's
        // concurrency can be filled.
        val gate = CompletableDeferred<Unit>()
        val entered = AtomicInteger()
        val relay = TraceRelay(listOf("api"), object : SpanSink {
            override suspend fun ingest(runId: String, spans: SpanBatch): Int = entered.incrementAndGet().let { gate.await(); 0 }
        })
        relay.use {
            relay.start()
            val tags = relay.launchOptions("api")
            // The headers option has the form name=token.
            val (header, token) = tags.getValue("OTEL_EXPORTER_OTLP_TRACES_HEADERS").split('=')
            val body = export.toByteArray()
            val protobuf = arrayOf("Content-Type", "application/x-protobuf")
            assertEquals(403, post(tags, body, *protobuf).get().statusCode())
            // The source name in place of the token is refused.
            assertEquals(403, post(tags, body, header, "api", *protobuf).get().statusCode())
            // An Origin header marks a browser page and is refused even with the right token.
            assertEquals(403, post(tags, body, header, token, "Origin", "http://page.example", *protobuf).get().statusCode())
            assertEquals(415, post(tags, body, header, token, "Content-Type", "application/json").get().statusCode())
            assertEquals(415, post(tags, body, header, token, "Content-Encoding", "gzip", *protobuf).get().statusCode())
            // 1,048,577 bytes is one byte past 1,048,576 (1 MiB).
            assertEquals(413, post(tags, ByteArray(1_048_577), header, token, *protobuf).get().statusCode())
            // Four batches wait in the sink; the fifth is refused at once.
            val waiting = List(4) { post(tags, body, header, token, *protobuf) }
            // Waits until all four are inside the sink, so the fifth meets a full relay.
            while (entered.get() < 4) Thread.sleep(20)
            assertEquals(429, post(tags, body, header, token, *protobuf).get().statusCode())
            // Releasing the gate lets the four waiting batches finish with 200.
            gate.complete(Unit)
            assertEquals(List(4) { 200 }, waiting.map { it.get().statusCode() })
        }
    }

    @Test
    fun `a batch past 4000 spans is refused whole`() {
        // Span ids start at 1, so none is all zeros and all 4001 are distinct.
        val many = Spans.export("api" to List(4001) { Spans.span("0af7651916cd43dd8448eb211c80319c", "%016x".format(it + 1L), null, "x", 1, 2) })
        assertEquals(413, runCatching { OtlpSpanMapper.toSpanBatch(many) }.exceptionOrNull().let { (it as CaptureException).statusCode })
        // Dropping one span brings the batch to exactly 4000, which is accepted whole.
        assertEquals(4000, OtlpSpanMapper.toSpanBatch(ExportTraceServiceRequest.newBuilder(many).apply {
            resourceSpansBuilderList.single().scopeSpansBuilderList.single().removeSpans(0)
        }.build()).spans.size)
    }
}
