/*
 * Fills one session with two runner captures in init, then checks the exact text each reading tool
 * prints over them. The class uses one instance for all tests, so the fixture and its spans are
 * created once, shared, and closed in close after the last test. Tests only read. Capture a holds
 * spans of 101 services, and capture b holds twenty shop requests, a call into pay, a worker span
 * and a pay orphan. Tools that are given no capture read b, the newest one.
 */
package com.altatix.observability

import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_CLIENT
import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_SERVER
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The reading jobs, from the start, over two runner captures whose spans went through the relay:
 * a stopped one of 101 services (one span rejected), and a receiving one of shop and pay with
 * nested spans, an ERROR, a call from shop to pay, an orphan and a worker without SERVER spans.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReadingJobsTest {
    /**
     * Two shell runners, shop and pay, which the captures name by id.
     */
    private val ws = SessionFixture(
        """[{"id": "shop", "name": "Shop", "toolchain": "python", "launch": {"mode": "shell", "command": "python3 app.py"}},
            {"id": "pay", "name": "Pay", "toolchain": "python", "launch": {"mode": "shell", "command": "python3 pay.py"}}]""",
    )
    private val a = "0b6f5a3e-1c2d-4e5f-8a9b-0c1d2e3f4a5b"
    private val b = "1c7f6b4e-2d3e-4f60-9bac-1d2e3f4a5b6c"
    /**
     * Epoch nanoseconds; every span time is an offset from this value in steps of ms.
     */
    private val t0 = 1_700_000_000_000_000_000L
    private val ms = 1_000_000L
    /**
     * Formats trace ids as 32 hex digits from 0xb00 + i and span ids as 16 hex digits from i, so
     * distinct i give distinct ids.
     */
    private fun t(i: Int) = "%032x".format(0xb00 + i)
    private fun s(i: Int) = "%016x".format(i)
    /**
     * Request 19's trace: the longest one, holding the errors and the call to pay.
     */
    private val slow = t(19)
    private val orders = mapOf("http.route" to "/orders")

    init {
        ws.run("""startRunnerCapture {"request": {"id": "$a", "runnerIds": ["shop"]}}""")
        // Service svcK gets one 100 ms SERVER root that starts K ms after t0, in trace t(200 + K).
        // For K = 0 there are also 31 steps; step n ends n + 2 ms after t0, so it lasts n + 1 ms.
        // A further svc000 span in t(300) is its own parent, which is the one rejected record. The
        // accepted spans number 101 + 31 = 132.
        val many = (0..100).map { k ->
            val root = Spans.span(t(200 + k), s(10_000 + k), null, "GET", t0 + k * ms, t0 + k * ms + 100 * ms, SPAN_KIND_SERVER)
            // svc000's root has 31 children that start together: only the longest is critical.
            val steps = if (k > 0) emptyList() else (0..30).map { n ->
                Spans.span(t(200), s(11_000 + n), s(10_000), "step%02d".format(n), t0 + ms, t0 + (n + 2) * ms)
            }
            "svc%03d".format(k) to listOf(root) + steps
        } + ("svc000" to listOf(Spans.span(t(300), s(9), s(9), "self", t0, t0 + ms)))
        // All 101 services go out through shop's capture options, so they appear as shop › svcNNN.
        export("shop", Spans.export(*many.toTypedArray()))
        ws.run("""getCapture {"id": "$a"}""")

        ws.run("""startRunnerCapture {"request": {"id": "$b", "runnerIds": ["shop", "pay"]}}""")
        // Request i starts i × 100 ms after t0. It lasts 10 ms for i below 10, 20 ms for 10 to 18,
        // and 40 ms for 19, which is the only request with an error. Each request has one 4 ms
        // query that starts 1 ms in, except 19, which has three back to back at +1, +6 and +11 ms.
        val shop = (0..19).flatMap { i ->
            val start = t0 + i * 100 * ms
            val length = if (i == 19) 40 else if (i < 10) 10 else 20
            val root = Spans.span(t(i), s(1000 + i), null, "GET /orders", start, start + length * ms, SPAN_KIND_SERVER, i == 19, orders)
            val queries = (0 until if (i == 19) 3 else 1).map { q ->
                Spans.span(t(i), s(2000 + i + 100 * q), s(1000 + i), "query", start + (1 + 5 * q) * ms, start + (5 + 5 * q) * ms)
            }
            listOf(root) + queries
        } + Spans.span(slow, s(3019), s(1019), "POST /pay", t0 + 1920 * ms, t0 + 1938 * ms, SPAN_KIND_CLIENT)
        // A root span without SERVER kind, under a separate worker service.
        val worker = listOf(Spans.span(t(50), s(6000), null, "tick", t0 + 2500 * ms, t0 + 2501 * ms))
        export("shop", Spans.export("shop" to shop, "worker" to worker))
        // Pay's SERVER span sits under shop's call (+21 to +37 ms), with an erroring charge under
        // it (+22 to +36 ms). refund names a parent that is never exported.
        export(
            "pay",
            Spans.export(
                "pay" to listOf(
                    Spans.span(slow, s(4019), s(3019), "POST /pay", t0 + 1921 * ms, t0 + 1937 * ms, SPAN_KIND_SERVER, attributes = mapOf("http.route" to "/pay")),
                    Spans.span(slow, s(5019), s(4019), "charge", t0 + 1922 * ms, t0 + 1936 * ms, error = true),
                    Spans.span(t(60), s(7000), s(7999), "refund", t0 + 3000 * ms, t0 + 3005 * ms),
                ),
            ),
        )
    }

    /**
     * Asks the session for the runner's capture options under the fixture root and posts the
     * export there; any status but 200 fails the setup.
     */
    private fun export(runner: String, request: io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest) {
        val options = ws.session.observability.captureOptions(ws.session.root.toString(), runner)
        assertEquals(200, SessionFixture.export(options, request).statusCode())
    }

    private fun text(line: String) = ws.json(line)["text"].asString()

    @AfterAll
    fun close() = ws.close()

    @Test
    fun `list_captures lists the captures newest first with spans, rejected records and state`() {
        val text = text("list_captures {}")
        // 47 = 43 shop + 1 worker + 3 pay, and the runners are listed alphabetically.
        assertContains(text, "Captures (2), newest first:\n- `$b` receiving, runner-otlp of pay, shop: 47 spans, started ")
        // 132 accepted spans; the self-parented span is the rejected record.
        assertContains(text, "- `$a` stopped, runner-otlp of shop: 132 spans, 1 records rejected, started ")
    }

    @Test
    fun `capture_overview ranks services over all pages and lists the calls between them`() {
        val text = text("capture_overview {}")
        assertContains(text, "Capture `$b` (receiving, runner-otlp): 47 spans")
        // Shop has 20 requests with one error, which is 5%. Its durations are ten of 10 ms, nine
        // of 20 ms and one of 40 ms, and the 19th of 20 gives a p95 of 20 ms. Pay has one request,
        // below the 20 a p95 needs. Worker has no SERVER spans, so it shows 0 requests.
        assertContains(
            text,
            "- shop › shop: 20 requests, 1 errors (5%), p95 20.0 ms, 43 spans\n" +
                "- pay › pay: 1 requests, 0 errors (0%), p95 n/a (under 20 requests), 3 spans\n" +
                "- shop › worker: 0 requests, 0 errors, p95 n/a, 1 spans",
        )
        // The edge's 16.0 ms is pay's SERVER span, not the 18 ms CLIENT span.
        assertContains(text, "- shop › shop → pay › pay: 1 calls, 0 errors, p95 16.0 ms")
        // Capture a has 101 services at 40 to a page: page 1 leaves 61 more, and page 3 holds the
        // last 21, svc100 among them.
        val many = text("""capture_overview {"capture": "$a", "page": 3}""")
        assertContains(many, "Services (101;")
        assertContains(many, "- shop › svc100: 1 requests")
        assertContains(text("""capture_overview {"capture": "$a"}"""), "… 61 more services, quieter: capture_overview page=2")
        assertEquals("error: There is no capture `nope` in this folder. Hint: call list_captures.", ws.run("""capture_overview {"capture": "nope"}"""))
    }

    @Test
    fun `service_timeline folds alike and empty buckets, falls back to root spans and refuses odd bucket counts`() {
        val shop = text("""service_timeline {"sourceRef": "shop", "service": "shop", "buckets": 10}""")
        // The window runs from t0 to the slow request's end at t0 + 1940 ms, so ten buckets of 194
        // ms each hold two requests. Five buckets hold 10 ms requests and four hold 20 ms ones.
        // The last bucket holds requests 18 and 19, with 19's 40 ms and its error.
        assertContains(shop, "10 buckets of 194 ms from 22:13:20.000Z on 2023-11-14")
        assertContains(shop, "SERVER spans by start")
        assertContains(shop, ": 2 req, 0 err, p50 10.0 ms, p95 10.0 ms, p99 10.0 ms\n  … 4 more buckets like it")
        assertContains(shop, ": 2 req, 0 err, p50 20.0 ms, p95 20.0 ms, p99 20.0 ms\n  … 3 more buckets like it")
        assertContains(shop, ": 2 req, 1 err, p50 20.0 ms, p95 40.0 ms, p99 40.0 ms")
        // Pay's single request fills one bucket, and the nine empty buckets fold into one line.
        assertContains(text("""service_timeline {"service": "pay", "buckets": 10}"""), "9 buckets with no requests")
        assertContains(text("""service_timeline {"service": "worker"}"""), "root spans (this scope has no SERVER spans)")
        // The bucket count must lie between 10 and 240.
        assertEquals("error: A timeline has 10 to 240 buckets.", ws.run("""service_timeline {"buckets": 9}"""))
    }

    @Test
    fun `service_operations gives counts, errors and percentiles, 30 to a page`() {
        // Operations appear in count order: 22 queries of 4 ms, 20 GET /orders requests, and the
        // single CLIENT call, shown by its method only.
        val text = text("""service_operations {"sourceRef": "shop", "service": "shop"}""")
        assertContains(
            text,
            "- query [INTERNAL]: 22, 0 err, p50 4.0 ms, p95 4.0 ms, p99 4.0 ms, max 4.0 ms\n" +
                "- GET /orders [SERVER]: 20, 1 err, p50 10.0 ms, p95 20.0 ms, p99 40.0 ms, max 40.0 ms\n" +
                "- POST [CLIENT]: 1, 0 err",
        )
        // svc000 has 32 operations, GET plus 31 steps; at 30 to a page, two are left over.
        val first = text("""service_operations {"capture": "$a", "sourceRef": "shop", "service": "svc000"}""")
        assertContains(first, "(32)")
        assertContains(first, "… 2 more, less frequent: service_operations page=2")
        val second = text("""service_operations {"capture": "$a", "sourceRef": "shop", "service": "svc000", "page": 2}""")
        // Page 2 holds exactly the remaining two.
        assertEquals(listOf("step29", "step30"), Regex("- (\\w+) \\[").findAll(second).map { it.groupValues[1] }.toList())
    }

    @Test
    fun `find_traces filters, orders and pages`() {
        // There are 22 traces: 20 requests, worker's tick and pay's refund. Sorted, the durations
        // run 1, 5, ten of 10 and nine of 20, then 40, so positions 11 and 12, and hence the
        // median, are 10 ms. The slow trace has 7 spans (root, three queries, the call, pay's
        // SERVER span and charge), two of them ERROR. Traces come 20 to a page.
        val all = text("find_traces {}")
        assertContains(all, "22 traces match in capture `$b`; their median lasts 10.0 ms, the longest 40.0 ms. slowest first, 1–20:\n- trace $slow: 40.0 ms, 7 spans, 2 ERROR, root shop · GET /orders")
        assertContains(all, "… 2 more: find_traces with the same filters and after=20")
        val rest = text("""find_traces {"after": 20}""")
        // The refund trace has no root, because its parent was never exported.
        assertContains(rest, "21–22:\n- trace ${t(60)}: 5.0 ms, 1 spans, root no root observed")
        assertContains(rest, "- trace ${t(50)}: 1.0 ms, 1 spans, root worker · tick")
        // Requests 15 to 18 match. Requests 10 to 14 start before fromNs, and request 19, which
        // starts exactly at toNs, is not listed.
        val window = text("""find_traces {"rootOperation": "GET /orders", "minDurationMs": 15, "fromNs": "${t0 + 1500 * ms}", "toNs": "${t0 + 1900 * ms}", "order": "latest"}""")
        assertEquals(listOf(t(18), t(17), t(16), t(15)), Regex("trace (\\w+):").findAll(window).map { it.groupValues[1] }.toList())
        // Earliest first: the slow trace's pay span at +1921 ms, then refund at +3000 ms.
        val pay = text("""find_traces {"sourceRef": "pay", "service": "pay", "order": "earliest"}""")
        assertEquals(listOf(slow, t(60)), Regex("trace (\\w+):").findAll(pay).map { it.groupValues[1] }.toList())
        // Only the slow trace has errors.
        assertContains(text("""find_traces {"errors": true}"""), "1 traces match")
    }

    @Test
    fun `read_trace shows the tree with self time, critical path and folds, a subtree, pages and hints`() {
        // An upper-case trace id is accepted.
        val text = text("""read_trace {"trace": "${slow.uppercase()}"}""")
        assertContains(text, "7 spans across 2 services (shop, pay), 40.0 ms from 22:13:21.900Z on 2023-11-14, 2 ERROR.\nRoot: shop · GET /orders [SERVER].")
        // For shop, the root's own time is 10 ms (40 minus 12 of queries and 18 of the call);
        // adding 12 of queries and 2 of the call gives 24. For pay, 2 + 14 = 16. Out of 40 ms,
        // that makes 60% and 40%.
        assertContains(text, "self time by service): shop 24.0 ms (60%), pay 16.0 ms (40%)")
        // The three alike sibling queries fold into one × 3 line with their total and the slowest
        // one's id.
        assertContains(
            text,
            "* shop · GET /orders [SERVER] ERROR +0 ns 40.0 ms (self 10.0 ms) #${s(1019)}\n" +
                "  * × 3 shop · query [INTERNAL] from +1.0 ms: 12.0 ms total, max 4.0 ms, self 12.0 ms, one after another · slowest #${s(2019)}\n" +
                "  * shop · POST [CLIENT] +20.0 ms 18.0 ms (self 2.0 ms) #${s(3019)}\n" +
                "    * pay · POST /pay [SERVER] +21.0 ms 16.0 ms (self 2.0 ms) #${s(4019)}\n" +
                "      * pay · charge [INTERNAL] ERROR +22.0 ms 14.0 ms #${s(5019)}",
        )
        // A subtree starts at the given span and names the path above it.
        assertTrue(text("""read_trace {"trace": "$slow", "span": "${s(4019)}"}""")
            .startsWith("Subtree of span ${s(4019)} under shop · GET /orders › shop · POST:\n* pay · POST /pay"))
        val orphan = text("""read_trace {"trace": "${t(60)}"}""")
        assertContains(orphan, "No root observed")
        // An orphan is marked with the parent id it names.
        assertContains(orphan, "#${s(7000)} (parent ${s(7999)} not observed)")
        // In trace t(200), the root's 31 children are ranked by duration. The first page shows 30
        // of them, step30 at 31 ms first; the one left over is step00 at 1 ms.
        val wide = text("""read_trace {"capture": "$a", "trace": "${t(200)}"}""")
        assertContains(wide, "  … 1 more children (1 spans), each at most 1.0 ms: read_trace span=${s(10_000)} page=2")
        assertContains(wide, "  * svc000 · step30")
        val page = text("""read_trace {"capture": "$a", "trace": "${t(200)}", "page": 2}""")
        assertContains(page, "  - svc000 · step00 [INTERNAL] +1.0 ms 1.0 ms #${s(11_000)}\n  (children page 2, ranked by duration)")
        // step01 lasts 2 ms, so it stays on page 1.
        assertFalse(page.contains("step01"))
        // Span ids are matched after lowercasing, and ab is not in the trace.
        assertEquals("error: Trace $slow has no span ab. Hint: use a span id exactly as read_trace printed it after #.", ws.run("""read_trace {"trace": "$slow", "span": "AB"}"""))
        // t(99) was never exported.
        assertEquals(
            "error: Trace does not exist in this capture. Hint: call list_captures for the captures, or find_traces for trace ids.",
            ws.run("""read_trace {"trace": "${t(99)}"}"""),
        )
        // Pages start at 1.
        assertEquals("error: page starts at 1.", ws.run("""read_trace {"trace": "$slow", "page": 0}"""))
    }

    @Test
    fun `compare_traces diffs a slow trace against the median trace of its root, or a given one`() {
        val text = text("""compare_traces {"slow": "$slow"}""")
        // With no typical trace given, the tool picks a 10 ms trace of the same root, t(9), which
        // has 2 spans.
        assertContains(text, "Slow trace $slow: 40.0 ms, 7 spans. Typical trace ${t(9)}: 10.0 ms, 2 spans.")
        // The charge path adds 14 ms of its own time that the typical trace lacks. The query path
        // adds 8 ms, three 4 ms queries against one.
        assertContains(
            text,
            "longest span):\n- shop · GET /orders › shop · POST › pay · POST /pay › pay · charge: +14.0 ms self · × 1, 14.0 ms, max 14.0 ms vs absent" +
                " · slow's longest #${s(5019)}\n- shop · GET /orders › shop · query: +8.0 ms self · × 3, 12.0 ms, max 4.0 ms vs × 1, 4.0 ms, max 4.0 ms",
        )
        // The critical path walks the root and the three sequential queries, then the call into
        // pay, down to charge.
        assertContains(text, "Critical path of the slow trace: shop · GET /orders 40.0 ms → shop · query 4.0 ms → shop · query 4.0 ms → " +
            "shop · query 4.0 ms → shop · POST 18.0 ms → pay · POST /pay 16.0 ms → pay · charge 14.0 ms")
        // A typical trace can be named instead of picked.
        assertContains(text("""compare_traces {"slow": "$slow", "typical": "${t(12)}"}"""), "Typical trace ${t(12)}: 20.0 ms")
        // worker's tick is the only trace with that root, so there is nothing to compare against.
        assertContains(ws.run("""compare_traces {"slow": "${t(50)}"}"""), "No other trace has the root worker · tick.")
    }

    @Test
    fun `the show cards carry what the app's views need`() {
        val root = ws.session.root.toString()
        // Cards carry the fixture root and the capture, b when none is named, plus the ids and the
        // why that were given.
        val trace = ws.json("""show_observe_trace {"trace": "$slow", "why": "the pay call"}""")["widget"]
        assertEquals("observe_trace", trace["type"].asString())
        assertEquals(mapOf("root" to root, "captureId" to b, "traceId" to slow, "why" to "the pay call"), payload(trace))
        val latency = ws.json("""show_observe_latency {"sourceRef": "shop", "service": "shop", "why": "the spike"}""")["widget"]
        assertEquals(mapOf("root" to root, "captureId" to b, "sourceRef" to "shop", "service" to "shop", "why" to "the spike"), payload(latency))
        // Naming a capture puts that capture's id in the payload.
        val services = ws.json("""show_observe_services {"capture": "$a", "why": "who calls whom"}""")["widget"]
        assertEquals(mapOf("root" to root, "captureId" to a, "why" to "who calls whom"), payload(services))
        assertContains(ws.run("""show_observe_trace {"trace": "${t(99)}"}"""), "Hint: call list_captures")
    }

    /**
     * Flattens the widget's payload to strings by property name.
     */
    private fun payload(widget: tools.jackson.databind.JsonNode) =
        widget["payload"].properties().associate { (key, value) -> key to value.asString() }

    @Test
    fun `searchTraces and getSpan answer the app's views at a snapshot`() {
        // Among traces touching pay, only the slow one has errors.
        val page = ws.json("""searchTraces {"captureId": "$b", "query": {"service": "pay", "errors": true}}""")
        val found = page["items"].single()
        // Counts and durations come back as strings, and services are listed alphabetically.
        assertEquals(listOf(slow, "2", "40000000", "GET /orders", "[\"pay\",\"shop\"]"),
            listOf(found["traceId"].asString(), found["errors"].asString(), found["durationNs"].asString(), found["rootOperation"].asString(), found["services"].toString()))
        // The search's spansCursor is passed as the revision. Pay's SERVER span has its parent,
        // shop's call, within the capture.
        val span = ws.json("""getSpan {"captureId": "$b", "traceId": "$slow", "spanId": "${s(4019)}", "revision": "${found["spansCursor"].asString()}"}""")
        assertEquals("pay/SERVER/true", "${span["service"].asString()}/${span["kind"].asString()}/${span["parentObserved"].asBoolean()}")
        // Capture a has 101 traces, and the search returns 100 of them.
        assertEquals(100, ws.json("""searchTraces {"captureId": "$a", "query": {}}""")["items"].size())
        // A spansCursor is not accepted as a query's after continuation.
        assertEquals("error 400: Invalid continuation for this query.", ws.run("""searchTraces {"captureId": "$b", "query": {"after": "${found["spansCursor"].asString()}"}}"""))
        assertEquals("error 404: Capture does not exist.", ws.run("""getSpan {"captureId": "nope", "traceId": "$slow", "spanId": "${s(4019)}"}"""))
    }
}
