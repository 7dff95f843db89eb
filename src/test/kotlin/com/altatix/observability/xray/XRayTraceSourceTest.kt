/*
 * Runs XRayTraceSource against FakeXRay, a scripted client that records every summary call and
 * fetch, and against a sink that records span ids. capture builds the source with a fixed clock
 * and a short tick interval and opens it on that sink. The tests wait on the recorded calls and
 * then check the paging windows and tokens, that each span is ingested once, and how a 403 and a
 * 410 change the ticking.
 */
package com.altatix.observability.xray

import app.observe.CaptureException
import app.observe.SpanSink
import app.observe.XRayClients
import app.observe.XRayClient
import com.altatix.client.observability.StartXRayCapture
import com.altatix.client.observability.XRayService
import com.altatix.observability.SpanBatch
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** How an X-Ray capture pages through summaries, fetches traces and meets X-Ray's refusals. */
class XRayTraceSourceTest {
    private val now = 10_000_000L

    /** One summarize call: its window, filter, token and when it came. */
    private data class Call(val fromMs: Long, val toMs: Long, val filter: String, val token: String?, val at: Long = System.currentTimeMillis())

    /** X-Ray with [pages] summary pages of one trace each (0: one empty page); trace 1 stays in progress; [failures] are thrown first, in turn. */
    private class FakeXRay(val pages: Int, val failures: MutableList<Int> = mutableListOf()) : XRayClient {
        val calls = CopyOnWriteArrayList<Call>()
        val fetched = CopyOnWriteArrayList<String>()

        /**
         * The page number becomes the last hex digit of the id, so it must be a single digit.
         */
        private fun traceId(n: Int) = "1-5759e988-bd862e3fe1be46a99427279$n"

        override suspend fun summarize(region: String, fromMs: Long, toMs: Long, filter: String, token: String?): XRaySummaries {
            calls += Call(fromMs, toMs, filter, token)
            // Queued status codes are thrown one per call, before any page is served.
            failures.removeFirstOrNull()?.let { throw CaptureException(it, "refused") }
            val page = token?.toInt() ?: 1
            // Page n gives trace n and the token n + 1 until the last page. With pages = 0 there
            // is one empty page and no token.
            return XRaySummaries(listOf(traceId(page)).take(pages), (page + 1).takeIf { it <= pages }?.toString())
        }

        override suspend fun fetchDocuments(region: String, ids: List<String>): List<XRayDocument> = ids.map { id ->
            fetched += id
            // Each trace gets a closed checkout segment whose id ends in the trace's last digit.
            val segment = """{"trace_id": "$id", "id": "000000000000000${id.last()}", "name": "checkout", "start_time": 1.5, "end_time": 2"""
            XRayDocument(id, listOf("$segment}") + if (id == traceId(1)) listOf("""{"id": "00000000000000f1", "name": "orders", "start_time": 1.6}""") else emptyList())
        }

        override suspend fun listXRayServices(region: String, fromMs: Long, toMs: Long): List<XRayService> = emptyList()

        override fun close() {}
    }

    /** Opens a capture of checkout and orders through [client]; [errors] gets each new last error. */
    private fun capture(client: FakeXRay, interval: Duration, ingested: MutableList<String> = mutableListOf(), errors: MutableList<String?> = mutableListOf()): AutoCloseable {
        // lateinit lets the changed callback read the source that it is itself passed to.
        lateinit var source: XRayTraceSource
        source = XRayTraceSource(
            StartXRayCapture("c", "prod", "us-east-1", listOf("checkout", "orders"), "shop"),
            object : XRayClients { override suspend fun clientFor(connection: String): XRayClient = client },
            MutableStateFlow(1), now = { now }, interval = interval, changed = { errors += source.getLastError() },
        )
        val sink = object : SpanSink {
            override suspend fun ingest(runId: String, spans: SpanBatch): Int = spans.spans.size.also { ingested += spans.spans.map { it.spanId } }
        }
        // openSink's result is closed by use in each test, which ends the capture.
        return runBlocking { source.openSink(sink) }
    }

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }

    @Test
    fun `pages are walked five a tick, the rest next tick, then a window from a minute before, each span arrives once`() {
        val client = FakeXRay(7)
        val ingested = CopyOnWriteArrayList<String>()
        // Waits until enough calls have been made that later windows have listed trace 1 again.
        capture(client, 20.milliseconds, ingested).use { await { client.calls.size >= 13 } }

        assertEquals(listOf(null, "2", "3", "4", "5", "6", "7", null), client.calls.take(8).map { it.token })
        // All seven pages of the first window share one window, from 900,000 ms before now up to
        // now, including pages 6 and 7, which come on the next tick.
        assertTrue(client.calls.take(7).all { it.fromMs == now - 900_000 && it.toMs == now })
        // The next window reaches back 60,000 ms and filters the two services joined with OR.
        assertEquals(listOf(now - 60_000, now, """service("checkout") OR service("orders")"""), client.calls[7].let { listOf(it.fromMs, it.toMs, it.filter) })
        // Trace 1 is listed and fetched again while in progress; the others once.
        assertTrue(client.fetched.count { it.endsWith("1") } >= 2)
        // Traces 2 to 7 are complete after one fetch, so they are not fetched again, although
        // every later window lists them.
        assertEquals(6, client.fetched.filterNot { it.endsWith("1") }.size)
        // Each closed span is ingested exactly once, and trace 1's open orders segment is never
        // ingested.
        assertEquals((1..7).map { "000000000000000$it" }.sorted(), ingested.sorted())
    }

    @Test
    fun `a 403 holds the next tick six intervals and says what is missing, and a 410 ends the capture`() {
        val client = FakeXRay(0, mutableListOf(403))
        val errors = CopyOnWriteArrayList<String?>()
        capture(client, 100.milliseconds, errors = errors).use { await { client.calls.size >= 3 } }
        assertContains(errors.first().orEmpty(), "X-Ray in us-east-1 refused xray:GetTraceSummaries: refused. The connection's identity needs xray:GetTraceSummaries")
        // After the 403, the next call waits at least six intervals of 100 ms; the call after that
        // returns to the usual pace.
        assertTrue(client.calls[1].at - client.calls[0].at >= 600)
        assertTrue(client.calls[2].at - client.calls[1].at < 600)

        val gone = FakeXRay(0, mutableListOf(410))
        capture(gone, 20.milliseconds).use { Thread.sleep(300) }
        // At 20 ms per tick, 300 ms would allow many calls, yet after the 410 only the first call
        // was made.
        assertEquals(1, gone.calls.size)
    }
}
