package com.altatix.observability

import com.altatix.client.Json
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import stubs.kube.KubeStandIn
import stubs.xray.XRayStandIn
import tools.jackson.databind.JsonNode

/** A workspace in a temporary folder, opened as the start opens it; what it prints is kept. */
class SessionFixture(
    runners: String = "[]",
    kubeFile: Path? = null,
    xrayFile: Path? = null,
    tools: Path? = null,
) : AutoCloseable {
    val folder: Path = Files.createTempDirectory("workspace")
    val printed = CopyOnWriteArrayList<String>()
    internal val session: ObservabilitySession

    init {
        Files.createDirectories(folder.resolve(".observability"))
        Files.writeString(folder.resolve(".observability/runners.json"), runners)
        session = ObservabilitySession(
            folder, tools ?: folder.resolve("tools"), KubeStandIn(kubeFile), XRayStandIn(xrayFile), printed::add,
        )
    }

    /** Runs [line] and returns what it printed. */
    fun run(line: String): String {
        val before = printed.size
        runBlocking { session.run(line) }
        return printed.drop(before).joinToString("\n")
    }

    /** Runs [line] and reads what it printed as JSON. */
    fun json(line: String): JsonNode = Json.mapper.readTree(run(line))

    /** Waits up to [seconds] for a printed line that [matches]. */
    fun awaitPrinted(seconds: Long = 20, matches: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            printed.firstOrNull(matches)?.let { return it }
            Thread.sleep(50)
        }
        error("Nothing matching was printed; printed: $printed")
    }

    override fun close() = runBlocking { session.close() }

    companion object {
        /** POSTs [request] to a relay as an OTLP/HTTP exporter would, with the capture's [options]. */
        fun export(options: Map<String, String>, request: ExportTraceServiceRequest, contentType: String = "application/x-protobuf"): HttpResponse<ByteArray> {
            val (header, token) = options.getValue("OTEL_EXPORTER_OTLP_TRACES_HEADERS").split('=', limit = 2)
            return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(options.getValue("OTEL_EXPORTER_OTLP_TRACES_ENDPOINT")))
                    .header(header, token).header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(request.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofByteArray(),
            )
        }
    }
}
