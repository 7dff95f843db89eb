/*
 * Drives a workspace session through text commands and checks what it prints. In the main test a
 * runner capture is started first, and then the runner is run so that it prints the relay endpoint
 * and header it was handed. Those values are used to post OTLP spans, after which the capture is
 * listed, stopped and deleted. The other tests check refusals, the lock that keeps a second
 * process out of the workspace, skill loading, and that every tool a skill names is in the agent's
 * registry.
 */
package com.altatix.observability

import app.observe.ObserveSkills
import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_SERVER
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import stubs.kube.KubeStandIn
import stubs.xray.XRayStandIn

/** The runner capture job, from the start: card, start, spans through the relay, stop, delete. */
class RunnerCaptureTest {
    /**
     * shop's command only prints the two OTLP variables the run sets for it. all is a group
     * runner, which the start card refuses.
     */
    private val runners = """[
        {"id": "shop", "name": "Shop", "toolchain": "python", "launch": {"mode": "shell",
            "command": "printenv OTEL_EXPORTER_OTLP_TRACES_ENDPOINT OTEL_EXPORTER_OTLP_TRACES_HEADERS"}},
        {"id": "all", "name": "All", "toolchain": "group", "launch": {"mode": "group"}}
    ]"""
    private val id = "0b6f5a3e-1c2d-4e5f-8a9b-0c1d2e3f4a5b"

    @Test
    fun `a runner's OTLP spans are captured under its id, then the capture is stopped and deleted`() = SessionFixture(runners).use { ws ->
        assertContains(ws.run("list_observe_sources {}"), "`shop` Shop (python)")
        val card = ws.json("""show_observe_start {"why": "trace it", "target": "runners", "runnerIds": ["shop"]}""")
        assertEquals("observe_start", card["widget"]["type"].asString())
        assertContains(ws.run("""show_observe_start {"why": "x", "target": "runners", "runnerIds": ["all"]}"""), "not a runner that can be captured")

        val started = ws.json("""startRunnerCapture {"request": {"id": "$id", "runnerIds": ["shop"]}}""")
        assertEquals("receiving", started["state"].asString())
        // The runner prints the relay's settings that run gave it, and exports to them as a program would.
        ws.run("run shop")
        ws.awaitPrinted { it == "[shop] exited 0" }
        // The two printed lines come in printenv's argument order, endpoint first and then
        // headers, and the exit line is filtered out.
        val (endpoint, headers) = ws.printed.filter { it.startsWith("[shop] ") && "exited" !in it }.map { it.removePrefix("[shop] ") }
        assertTrue(endpoint.startsWith("http://127.0.0.1:"))
        val options = mapOf("OTEL_EXPORTER_OTLP_TRACES_ENDPOINT" to endpoint, "OTEL_EXPORTER_OTLP_TRACES_HEADERS" to headers)
        // One trace is posted: a SERVER span at 1,000..5,000 ns and its child query span, which
        // are the 2 spans listed below.
        val export = Spans.export(
            "shop" to listOf(
                Spans.span("0af7651916cd43dd8448eb211c80319c", "b7c831c35306241b", null, "GET /orders", 1_000, 5_000, SPAN_KIND_SERVER),
                Spans.span("0af7651916cd43dd8448eb211c80319c", "00f067aa0ba902b7", "b7c831c35306241b", "query", 2_000, 3_000),
            ),
        )
        assertEquals(200, SessionFixture.export(options, export).statusCode())
        assertContains(ws.run("list_captures {}"), "receiving, runner-otlp of shop: 2 spans")

        assertEquals("stopped", ws.json("""getCapture {"id": "$id"}""")["state"].asString())
        assertEquals("ok", ws.run("""deleteCapture {"id": "$id"}"""))
        assertEquals("[]", ws.run("listCaptures"))
    }

    @Test
    fun `a start is refused for another selection, a second capture and an unknown runner`() = SessionFixture(runners).use { ws ->
        assertContains(ws.run("""startRunnerCapture {"request": {"id": "$id", "runnerIds": ["nope"]}}"""), "error 400")
        assertEquals("[]", ws.run("listCaptures"), "a refused start leaves no capture behind")
        // A repeated start with the same id and the same runners returns the same answer instead
        // of failing.
        val first = ws.run("""startRunnerCapture {"request": {"id": "$id", "runnerIds": ["shop"]}}""")
        assertEquals(first, ws.run("""startRunnerCapture {"request": {"id": "$id", "runnerIds": ["shop"]}}"""))
        // Three things give 409: the same id with other runners, another id while a capture is
        // active, and deleting the active capture.
        assertContains(ws.run("""startRunnerCapture {"request": {"id": "$id", "runnerIds": ["all"]}}"""), "error 409: This capture ID already belongs")
        val other = "1b6f5a3e-1c2d-4e5f-8a9b-0c1d2e3f4a5b"
        assertContains(ws.run("""startRunnerCapture {"request": {"id": "$other", "runnerIds": ["shop"]}}"""), "error 409: Stop the active capture first.")
        assertContains(ws.run("""deleteCapture {"id": "$id"}"""), "error 409")
    }

    @Test
    fun `a second process opening the same workspace is refused`() = SessionFixture(runners).use { ws ->
        ws.run("listCaptures")
        // This second session opens the same folder and prints into the same list, after the first
        // session has already run a command.
        val second = ObservabilitySession(ws.folder, ws.folder.resolve("tools"), KubeStandIn(null), XRayStandIn(null), ws.printed::add)
        runBlocking { second.run("listCaptures") }
        assertEquals("error 409: Another app instance is observing this workspace.", ws.printed.last())
    }

    @Test
    fun `the agent loads a skill by its id and ends its turn`() = SessionFixture(runners).use { ws ->
        assertContains(ws.json("""load_skill {"id": "performance"}""")["text"].asString(), "# Diagnosing performance")
        // An unknown skill id is answered with the ids that exist.
        assertContains(ws.run("""load_skill {"id": "nope"}"""), "Hint: load one of connect, traces, performance.")
        assertEquals("done", ws.json("done {}")["display"].asString())
    }

    @Test
    fun `every tool a skill hands over is a tool of the agent`() = SessionFixture(runners).use { ws ->
        val missing = ObserveSkills.skills.flatMap { it.toolNames }.filter { ws.session.agent.toolRegistry.find(it) == null }
        assertEquals(emptyList(), missing)
    }
}
