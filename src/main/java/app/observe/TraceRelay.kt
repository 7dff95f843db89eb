/*
 * Runs a loopback-only HTTP endpoint that accepts OTLP trace export batches from known runners and
 * passes the parsed spans to a sink. Call start before launchOptions, so the environment variables
 * name the real bound port. Each runner's options carry a per-runner token, which the POST handler
 * maps back to the runner id. The handler checks the token, then that there is no Origin header,
 * then the content type and encoding. It then takes one of four permits, reads at most one MiB,
 * parses off the call's thread and reports sink rejections as an OTLP partial success.
 */
package app.observe

import com.google.protobuf.InvalidProtocolBufferException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class TraceRelay(
    runnerIds: List<String>,
    private val batchSink: SpanSink
) : AutoCloseable, LaunchOptions {
    /**
     * Each allowed runner gets a random UUID token, so the header value handed to exporters is never
     * the runner id itself; runnerByToken maps it back.
     */
    private val tokenByRunner = runnerIds.associateWith { UUID.randomUUID().toString() }
    /**
     * Duplicate runner ids collapse to one token per distinct id, because associateWith keeps the
     * last value; this inverse lets the handler resolve a header token in one lookup.
     */
    private val runnerByToken = tokenByRunner.entries.associate { it.value to it.key }
    /**
     * Caps concurrent batch processing at four; because the handler uses tryAcquire, a fifth
     * simultaneous request gets 429 instead of waiting.
     */
    private val concurrencyLimit = Semaphore(4)
    /**
     * The server is built here but nothing listens until start; configureEngine binds it to
     * loopback on a free port.
     */
    private val server = embeddedServer(Netty, configure = { configureEngine(this) }) {
        routing {
            post("/v1/traces") {
                val headers = call.request.headers
                // A missing header and a token not issued here both give null, and so 403.
                val runnerId = headers["x-wtfcode-token"]?.let(runnerByToken::get)
                // Any request with an Origin header, as browsers send on cross-origin posts, is
                // refused even when its token is valid.
                if (runnerId == null || headers["Origin"] != null) {
                    call.respond(HttpStatusCode.Forbidden)
                    return@post
                }
                // Parameters such as a charset are dropped before the comparison, which is
                // case-sensitive.
                val contentType = headers[HttpHeaders.ContentType]?.substringBefore(';')
                // Only uncompressed protobuf is accepted, which matches the compression set in
                // launchOptions.
                if (contentType != "application/x-protobuf" ||
                    headers[HttpHeaders.ContentEncoding] !in listOf(null, "identity")
                ) {
                    call.respond(HttpStatusCode.UnsupportedMediaType)
                    return@post
                }
                // The permit is taken only after the cheap header checks, so refused requests
                // never hold one; the finally block returns it on every path after this point.
                if (!concurrencyLimit.tryAcquire()) {
                    call.respond(HttpStatusCode.TooManyRequests)
                    return@post
                }
                try {
                    val channel = call.receive<ByteReadChannel>()
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = channel.readAvailable(buffer)
                        if (read < 0) break
                        // The check runs before each write, so buffered bytes never exceed
                        // 1,048,576: with 1,048,000 held, a further 1,000-byte read gives
                        // 1,049,000 and the call ends with 413.
                        if (output.size() + read > 1_048_576) {
                            throw CaptureException(
                                HttpStatusCode.PayloadTooLarge.value,
                                "Batch exceeds one MiB."
                            )
                        }
                        output.write(buffer, 0, read)
                    }
                    // Parsing and mapping run on Dispatchers.Default; ingest's return value is
                    // used as the number of rejected spans.
                    val rejected =
                        withContext(Dispatchers.Default) {
                            OtlpSpanMapper.toSpanBatch(
                                ExportTraceServiceRequest.parseFrom(
                                    output.toByteArray()
                                )
                            )
                        }.let { batchSink.ingest(runnerId, it) }
                    val response =
                        ExportTraceServiceResponse.newBuilder().apply {
                            // With zero rejections the response has no partial_success, which OTLP
                            // treats as full success.
                            if (rejected > 0) {
                                partialSuccessBuilder
                                    .setRejectedSpans(rejected.toLong())
                                    .setErrorMessage("Invalid spans or capture storage limit reached.")
                            }
                        }.build()
                    call.respondBytes(
                        response.toByteArray(),
                        ContentType.parse("application/x-protobuf")
                    )
                } catch (exception: InvalidProtocolBufferException) {
                    // Malformed protobuf gives 400; a CaptureException, such as the size check's,
                    // passes its own status code through.
                    call.respond(HttpStatusCode.BadRequest)
                } catch (exception: CaptureException) {
                    call.respond(HttpStatusCode.fromValue(exception.statusCode))
                } finally {
                    concurrencyLimit.release()
                }
            }
        }
    }

    private var port = 0

    suspend fun start() {
        server.start(wait = false)
        // Port stays 0 until start returns, so options given earlier name port 0.
        port = server.engine.resolvedConnectors().single().port
    }

    override fun launchOptions(runnerId: String): Map<String, String> {
        // An unknown runner gets no options.
        val relayToken = tokenByRunner[runnerId] ?: return emptyMap()
        // These are the standard OpenTelemetry SDK variables: OTLP over HTTP with protobuf and no
        // compression, sending the token header that the handler requires.
        return mapOf(
            "OTEL_TRACES_EXPORTER" to "otlp",
            "OTEL_EXPORTER_OTLP_TRACES_ENDPOINT" to "http://127.0.0.1:$port/v1/traces",
            "OTEL_EXPORTER_OTLP_TRACES_HEADERS" to "x-wtfcode-token=$relayToken",
            "OTEL_EXPORTER_OTLP_TRACES_PROTOCOL" to "http/protobuf",
            "OTEL_EXPORTER_OTLP_TRACES_COMPRESSION" to "none"
        )
    }

    private fun configureEngine(configuration: NettyApplicationEngine.Configuration) {
        configuration.connectors.add(
            EngineConnectorBuilder().apply {
                host = "127.0.0.1"
                // Port 0 lets the OS choose a free port, which start reads back.
                port = 0
            }
        )
        configuration.connectionGroupSize = 1
        configuration.workerGroupSize = 2
        configuration.callGroupSize = 2
        // A body read that stalls for more than ten seconds fails the call.
        configuration.requestReadTimeoutSeconds = 10
    }

    override fun close() {
        // There is no grace period and at most one second to stop, so exports still in flight may
        // be cut off.
        server.stop(gracePeriodMillis = 0, timeoutMillis = 1_000)
    }
}
