/*
 * Checks what OtlpSpanMapper.toSpanBatch keeps from an OTLP export and which operation names it
 * gives. It also checks which spans it rejects and counts instead of keeping.
 */
package app.observe

import com.altatix.observability.Spans
import io.opentelemetry.proto.trace.v1.Span.SpanKind
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Which OTLP spans are kept, how they are named, and which are rejected. */
class OtlpSpanMapperTest {
    private val trace = "0af7651916cd43dd8448eb211c80319c"

    @Test
    fun `kept spans carry ids, kind, status and a safe operation name`() {
        // Each span is given trace, span id, parent id, name, start and end, then an optional
        // kind, error flag and attributes.
        val batch = OtlpSpanMapper.toSpanBatch(Spans.export(
            "shop" to listOf(
                Spans.span(trace, "b7c831c35306241b", null, "GET /orders/42", 1, 5, SpanKind.SPAN_KIND_SERVER, error = true,
                    attributes = mapOf("http.request.method" to "GET", "http.route" to "/orders/{id}")),
                Spans.span(trace, "00f067aa0ba902b7", "b7c831c35306241b", "SELECT * FROM orders WHERE id=42", 2, 2,
                    attributes = mapOf("db.system" to "postgresql", "db.operation.name" to "SELECT")),
                Spans.span(trace, "00f067aa0ba902b8", "b7c831c35306241b", "PROPFIND", 2, 3, attributes = mapOf("http.method" to "PROPFIND")),
                Spans.span(trace, "00c7a2864f0faeae", "b7c831c35306241b", "reset_password", 2, 3),
            ),
            "" to listOf(Spans.span(trace, "00f067aa0ba902ba", null, "work", 2, 3)),
        ))
        assertEquals(0, batch.rejected)
        // Names come from attributes, not raw text. The route template replaces the concrete path,
        // and the database operation replaces the SQL. An unlisted method such as PROPFIND becomes
        // HTTP. reset_password, which has no attributes, becomes unnamed operation, while work
        // keeps its name.
        assertEquals(
            listOf("GET /orders/{id}", "SELECT", "HTTP", "unnamed operation", "work"),
            batch.spans.map { it.operation },
        )
        val server = batch.spans.first()
        assertEquals(listOf("shop", "SERVER", "ERROR", null), listOf(server.service, server.kind, server.status, server.parentId))
        // A span without an error is UNSET, and the empty service name comes back as unknown.
        assertEquals(listOf("b7c831c35306241b", "UNSET", "unknown"), listOf(batch.spans[1].parentId, batch.spans[1].status, batch.spans[4].service))
    }

    @Test
    fun `malformed ids, self parents and bad times are rejected and counted`() {
        // Each span here has one fault: an all-zero trace id, a 14-character span id, a span that
        // is its own parent, a 4-character parent, a zero start, or an end before its start. Equal
        // start and end is kept.
        val batch = OtlpSpanMapper.toSpanBatch(Spans.export(
            "shop" to listOf(
                Spans.span("00000000000000000000000000000000", "b7c831c35306241b", null, "zero trace", 1, 2),
                Spans.span(trace, "b7ad6b71692033", null, "short id", 1, 2),
                Spans.span(trace, "b7c831c35306241b", "b7c831c35306241b", "own parent", 1, 2),
                Spans.span(trace, "b7ad6b7169203332", "0000", "short parent", 1, 2),
                Spans.span(trace, "b7ad6b7169203333", null, "no start", 0, 2),
                Spans.span(trace, "b7ad6b7169203334", null, "ends first", 5, 2),
                Spans.span(trace, "b7ad6b7169203335", null, "kept", 5, 5),
            ),
        ))
        assertEquals(6, batch.rejected)
        assertEquals(listOf("kept"), batch.spans.map { it.operation })
    }
}
