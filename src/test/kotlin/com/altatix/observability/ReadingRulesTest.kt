/*
 * Checks the reading rules on fixed inputs. TraceTree builds and renders a span tree, Percentiles
 * picks nearest-rank values, TraceStore filters, pages and buckets spans held in a temporary
 * database, and TraceFormat turns numbers into text. The store tests start a capture, append
 * batches by source and then read. Some append between reads, to show that a page token or span
 * cursor keeps the snapshot it was made on.
 */
package com.altatix.observability

import app.observe.CaptureException
import app.observe.Percentiles
import app.observe.TraceFormat
import com.altatix.client.observability.SpanView
import com.altatix.client.observability.TraceQuery
import com.altatix.observability.chat.TraceTree
import com.altatix.observability.store.TraceStore
import java.nio.file.Files
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.jupiter.api.Test

/** The rules the reading jobs rest on: the span tree, percentiles, the store's queries and the formats. */
class ReadingRulesTest {
    /**
     * Every view shares trace t, service shop, kind INTERNAL and status UNSET. The operation
     * defaults to the id, so only q1 to q3, which share operation q, count as alike.
     */
    private fun view(id: String, parent: String?, start: Long, end: Long, operation: String = id) =
        SpanView("t", id, parent, "shop", "shop", operation, "INTERNAL", "UNSET", "$start", "$end", null)

    @Test
    fun `TraceTree takes self time over overlapping children, marks the critical path, folds alike siblings, cuts cycles and keeps orphans`() {
        val tree = TraceTree(
            listOf(
                view("p", null, 0, 100), view("x", "p", 10, 40), view("y", "p", 30, 60), view("z", "p", 80, 120),
                view("q1", "x", 11, 12, "q"), view("q2", "x", 13, 14, "q"), view("q3", "x", 15, 16, "q"),
                view("o", "gone", 5, 6), view("c1", "c2", 50, 70), view("c2", "c1", 55, 60),
            ),
        )
        // p is covered over 10..60 and 80..100 (z spills past its end).
        assertEquals(30, tree.spansById.getValue("p").selfTime)
        // x is left off the path because it ends at 40, after y has begun at 30. y (ending 60) and
        // z (starting 80) follow one another, so both stay on.
        assertEquals(listOf("p", "y", "z"), tree.criticalNodes().map { it.span.spanId })
        // o is a root because its parent gone is not among the spans. In the c1–c2 cycle, c1 loses
        // its parent link and becomes a root.
        assertEquals(listOf("p", "o", "c1"), tree.roots.map { it.span.spanId })
        assertSame(tree.spansById["c1"], tree.spansById.getValue("c2").parent)
        // c1 runs 50..70 and its only child c2 covers 55..60, so its self time is 20 − 5 = 15.
        assertEquals(15, tree.spansById.getValue("c1").selfTime)
        val text = tree.render()
        // x's self time is 30 − 3 × 1 = 27. The three q siblings fold into one line with 1 + 1 + 1
        // = 3 ns in total; they don't overlap, so they are marked one after another.
        assertContains(text, "  - shop · x [INTERNAL] +10 ns 30 ns (self 27 ns) #x\n" +
            "    - × 3 shop · q [INTERNAL] from +11 ns: 3 ns total, max 1 ns, self 3 ns, one after another · slowest #q1\n")
        // Spans without children, like o here and c2 below, show no self part.
        assertContains(text, "- shop · o [INTERNAL] +5 ns 1 ns #o (parent gone not observed)")
        assertContains(text, "#c1 (parent c2 not observed)\n  - shop · c2 [INTERNAL] +55 ns 5 ns #c2")
        // Past the line budget a branch off the critical path stays closed, with the call that opens it.
        assertContains(tree.render(budget = 3), "#c1 (parent c2 not observed) · 1 spans below: read_trace span=c1")
    }

    @Test
    fun `Percentiles take the nearest rank`() {
        val twenty = (1L..20L).toList()
        // Nearest rank over 1..20: p50 is rank 10, p95 is rank 19 and p99 is rank ⌈19.8⌉ = 20. p0
        // still gives the first value.
        assertEquals(listOf<Long?>(1, 10, 19, 20), listOf(0, 50, 95, 99).map { Percentiles.percentile(twenty, it) })
        // There is no interpolation: the median of 1..4 is the value at rank 2, which is 2, not
        // 2.5.
        assertEquals(2L, Percentiles.percentile(listOf(1L, 2L, 3L, 4L), 50))
        assertNull(Percentiles.percentile(emptyList(), 50))
    }

    /**
     * Ids are the numbers written in zero-padded hex, 32 digits for traces and 16 for spans, and
     * tests read them back with toInt(16).
     */
    private fun span(trace: Int, id: Int, parent: Int?, service: String, start: Long, end: Long, kind: String = "SERVER", status: String = "UNSET") =
        ObservedSpan("%032x".format(trace), "%016x".format(id), parent?.let { "%016x".format(it) }, service, "op", kind, status, start, end)

    private fun store() = TraceStore(Files.createTempDirectory("store").resolve("traces.db"))

    @Test
    fun `TraceStore filters traces, pages them on a snapshot and accepts a token only from its own query`() = store().use { store ->
        store.startCapture("c", "runner-otlp", listOf("shop", "pay"), null)
        // Trace i starts at 10i and lasts i; trace 5 also has an ERROR span of pay, to 80.
        store.appendSpans("c", "shop", SpanBatch((1..120).map { span(it, it, null, "shop", it * 10L, it * 11L) }, 0))
        store.appendSpans("c", "pay", SpanBatch(listOf(span(5, 500, 5, "pay", 52, 80, "INTERNAL", "ERROR")), 0))
        fun ids(query: TraceQuery) = store.listTraces("c", query).items.map { it.traceId.toInt(16) }
        assertEquals(listOf(5), ids(TraceQuery(service = "pay", errors = true)))
        // Trace 5 has shop spans from source shop and a pay span from source pay, yet it is not
        // listed.
        assertEquals(emptyList(), ids(TraceQuery(sourceRef = "shop", service = "pay")))
        // Trace i runs 10i..11i. Trace 10 starts at 100 and is in, trace 20 starts at 200 and is
        // out, and trace 9 ends at 99 and is out.
        assertEquals((10..19).toList(), ids(TraceQuery(fromNs = 100, toNs = 200)))
        // Trace i lasts i ns. Trace 5 lasts 80 − 50 = 30 because of its pay span, and a duration
        // of exactly 30 is enough.
        assertEquals(listOf(5) + (30..120), ids(TraceQuery(minDurationNs = 30)))
        assertEquals("Invalid time filter.", assertFailsWith<CaptureException> { ids(TraceQuery(fromNs = -1)) }.message)

        val first = store.listTraces("c", TraceQuery())
        assertEquals(100, first.items.size)
        // Appended after the first page: a new trace and a span of trace 110, both past the snapshot.
        store.appendSpans("c", "pay", SpanBatch(listOf(span(121, 121, null, "pay", 0, 1), span(110, 9000, 110, "pay", 0, 5000), span(1, 9001, 1, "pay", 10, 11)), 0))
        val second = store.listTraces("c", TraceQuery(after = first.next))
        // Trace 121 was appended after the first page, so it stays out, and no further page
        // follows.
        assertEquals((101..120).toList(), second.items.map { it.traceId.toInt(16) })
        assertEquals(listOf("shop"), second.items.single { it.traceId.toInt(16) == 110 }.services)
        assertNull(second.next)
        val cursor = first.items.first().spansCursor
        // Trace 1's cursor sees only its shop span, not span 9001 appended later; without a
        // cursor, both spans appear.
        assertEquals(1, store.listSpans("c", "%032x".format(1), cursor).items.size)
        assertEquals(2, store.listSpans("c", "%032x".format(1), null).items.size)
        // Each token is bound to the query that made it. Another query's token, a span cursor,
        // garbage and an overlong string are all refused for a service-filtered listing.
        for (token in listOf(first.next, cursor, "garbage", "x".repeat(3000))) {
            assertEquals("Invalid continuation for this query.", assertFailsWith<CaptureException> { store.listTraces("c", TraceQuery(service = "shop", after = token)) }.message)
        }
        // Span 9001 exists, but it lies past the cursor's snapshot, so it is not found.
        assertEquals(404, assertFailsWith<CaptureException> { store.getSpan("c", "%032x".format(1), "%016x".format(9001), cursor) }.statusCode)
        assertEquals(404, assertFailsWith<CaptureException> { store.listTraces("nope", TraceQuery()) }.statusCode)
    }

    @Test
    fun `the timeline covers the whole range in equal buckets of SERVER spans, else root spans`() = store().use { store ->
        store.startCapture("c", "runner-otlp", listOf("shop", "pay"), null)
        store.appendSpans("c", "shop", SpanBatch(listOf(span(1, 1, null, "shop", 0, 10), span(2, 2, null, "shop", 95, 100), span(3, 3, null, "shop", 100, 100, status = "ERROR")), 0))
        store.appendSpans("c", "pay", SpanBatch(listOf(span(4, 4, null, "pay", 0, 7, "INTERNAL"), span(4, 5, 4, "pay", 1, 2, "INTERNAL")), 0))
        val ten = store.buildTimeline("c", "shop", null, 10)
        assertEquals(listOf("0", "100", "10", "server"), listOf(ten.fromNs, ten.toNs, ten.bucketNs, ten.population))
        // A span starting at the very end falls in the last bucket.
        assertEquals(listOf(1, 0, 0, 0, 0, 0, 0, 0, 0, 2), ten.buckets.map { it.requests })
        // The last bucket starts at 90 and holds durations 5 and 0, with one error. p50 is rank 1,
        // which gives 0, and p95 is rank ⌈1.9⌉ = 2, which gives 5.
        assertEquals(listOf(1, "90", "0", "5"), ten.buckets.last().let { listOf(it.errors, it.startNs, it.p50Ns, it.p95Ns) })
        // Ceiling division: 100 ns in 30 buckets takes 4 ns each.
        assertEquals("4", store.buildTimeline("c", "shop", null, 30).bucketNs)
        val pay = store.buildTimeline("c", "pay", "pay", 10)
        // Pay has no SERVER span, so root spans are counted and p50 is the root's 7 ns. If the 1
        // ns child were counted, p50 would be 1.
        assertEquals(listOf("root", "7"), listOf(pay.population, pay.buckets.first().p50Ns))
        assertEquals(emptyList(), store.buildTimeline("c", "none", null, 10).buckets)
        // 241 buckets are refused with 400, while 10 and 30 buckets pass.
        assertEquals(400, assertFailsWith<CaptureException> { store.buildTimeline("c", null, null, 241) }.statusCode)
    }

    @Test
    fun `TraceFormat renders durations, instants and shares`() {
        // 1,500 ns rounds to 2 µs. Milliseconds show one decimal at 12.3 but none at 250, and
        // seconds show two decimals. Text that is not a number gives n/a.
        assertEquals(
            listOf("999 ns", "2 \u00b5s", "12.3 ms", "250 ms", "1.50 s", "n/a"),
            listOf(999L, 1_500L, 12_345_678L, 250_000_000L, 1_500_000_000L).map(TraceFormat::formatDuration) + TraceFormat.formatDurationText("x"),
        )
        assertEquals(
            listOf("00:00:01.500Z on 1970-01-01", "00:00:00.000Z on 1970-01-01", "22:13:20.011Z on 2023-11-14"),
            listOf(1_500_000_000L, 0L, 1_700_000_000_011_333_334L).map(TraceFormat::formatTimestamp),
        )
        // Shares round to whole percents, so 2/3 gives 67%, and a zero whole gives 0% instead of
        // failing.
        assertEquals(listOf("33%", "67%", "0%"), listOf(1L to 3L, 2L to 3L, 1L to 0L).map { (part, whole) -> TraceFormat.formatPercent(part, whole) })
    }
}
