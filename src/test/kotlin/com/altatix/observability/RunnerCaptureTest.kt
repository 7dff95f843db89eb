package com.altatix.observability

import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_SERVER
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The runner capture job, from the start: card, start, spans through the relay, stop, delete. */
class RunnerCaptureTest {
    private val runners = """[
        {"id": "shop", "name": "Shop", "toolchain": "python", "launch": {"mode": "shell", "command": "python3 app.py"}},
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
        val options = ws.session.observability.captureOptions(ws.session.root.toString(), "shop")
        assertTrue(options.getValue("OTEL_EXPORTER_OTLP_TRACES_ENDPOINT").startsWith("http://127.0.0.1:"))
        val export = Spans.export(
            "shop" to listOf(
                Spans.span("0af7651916cd43dd8448eb211c80319c", "b7ad6b7169203331", null, "GET /orders", 1_000, 5_000, SPAN_KIND_SERVER),
                Spans.span("0af7651916cd43dd8448eb211c80319c", "00f067aa0ba902b7", "b7ad6b7169203331", "query", 2_000, 3_000),
            ),
        )
        assertEquals(200, SessionFixture.export(options, export).statusCode())
        assertContains(ws.run("list_captures {}"), "receiving, runner-otlp of shop: 2 spans")

        assertEquals("stopped", ws.json("""getCapture {"id": "$id"}""")["state"].asString())
        assertEquals("ok", ws.run("""deleteCapture {"id": "$id"}"""))
        assertEquals("[]", ws.run("listCaptures"))
    }
}
