/*
 * Checks XRayDecoder on hand-written segment documents. It covers trace id normalizing, the kind,
 * service and parent each span gets, the count of rejected records, and whether a trace is
 * complete.
 */
package com.altatix.observability.xray

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** How X-Ray segment documents become spans. */
class XRayDecoderTest {
    private val id = "1-5759e988-bd862e3fe1be46a994272793"

    /**
     * Times are epoch seconds with fractions. more is spliced in before the closing brace, so it
     * must begin with a comma.
     */
    private fun segment(span: String, name: String, more: String = "") =
        """{"id": "$span", "name": "$name", "start_time": 1700000000.1, "end_time": 1700000000.5$more}"""

    @Test
    fun `trace ids are normalized and bad ones refused`() {
        // The 1- prefix and the dashes are dropped, and the hex is lower-cased.
        assertEquals("5759e988bd862e3fe1be46a994272793", XRayDecoder.normalizeTraceId("1-5759E988-BD862E3FE1BE46A994272793"))
        // Plain 32 hex digits, without the X-Ray form, give null.
        assertNull(XRayDecoder.normalizeTraceId("5759e988bd862e3fe1be46a994272793"))
        assertNull(XRayDecoder.normalizeTraceId("1-00000000-000000000000000000000000"))
    }

    @Test
    fun `segments become SERVER, CLIENT or INTERNAL spans with parents across documents, rejected subtrees counted`() {
        val trace = XRayDecoder.decodeTrace(
            XRayDocument(
                id,
                listOf(
                    // A subsegment document listed before the segment it hangs off.
                    segment("00000000000000c1", "S3", """, "type": "subsegment", "trace_id": "$id", "parent_id": "00000000000000b1", "namespace": "aws", "aws": {"operation": "GetObject"}"""),
                    segment(
                        "00000000000000a1", "web",
                        """, "subsegments": [${segment("00000000000000a2", "api", """, "namespace": "remote"""")},
                        ${segment("00000000000000a3", "render")},
                        ${segment("not-an-id", "broken", """, "subsegments": [${segment("00000000000000a5", "inner")}]""")}]""",
                    ),
                    segment("00000000000000b1", "api", """, "parent_id": "00000000000000a2", "trace_id": "$id""""),
                    "{",
                ),
            ),
        )
        val spans = trace.spans.associate { it.spanId to listOf(it.service, it.kind, it.parentId) }
        // a1 is a SERVER root. The remote namespace gives CLIENT and no namespace gives INTERNAL.
        // b1 is a SERVER whose parent a2 is in another document. c1 takes its service, api, from
        // b1 rather than from its own name, S3.
        assertEquals(
            mapOf(
                "00000000000000a1" to listOf("web", "SERVER", null),
                "00000000000000a2" to listOf("web", "CLIENT", "00000000000000a1"),
                "00000000000000a3" to listOf("web", "INTERNAL", "00000000000000a1"),
                "00000000000000b1" to listOf("api", "SERVER", "00000000000000a2"),
                "00000000000000c1" to listOf("api", "CLIENT", "00000000000000b1"),
            ),
            spans,
        )
        // With the aws namespace, the operation joins the segment name and the aws operation.
        assertEquals("S3.GetObject", trace.spans.single { it.spanId == "00000000000000c1" }.operation)
        // Documents that lack a trace_id field take the trace id given to XRayDocument, in its
        // normalized form.
        assertTrue(trace.spans.all { it.traceId == "5759e988bd862e3fe1be46a994272793" })
        // Three records are rejected: the subsegment with a bad id, the subsegment nested in it,
        // and the unparsable document {.
        assertEquals(3, trace.rejected)
        // Rejected records do not make a trace incomplete.
        assertTrue(trace.complete)
    }

    @Test
    fun `an open segment leaves its subtree out and the trace incomplete`() {
        val open = """{"id": "00000000000000d1", "name": "web", "start_time": 1700000000.1, "in_progress": true,
            "subsegments": [${segment("00000000000000d2", "db")}]}"""
        val trace = XRayDecoder.decodeTrace(XRayDocument(id, listOf(segment("00000000000000e1", "api"), open)))
        assertEquals(listOf("00000000000000e1"), trace.spans.map { it.spanId })
        // The open segment and its db subsegment are left out, and they are not counted as
        // rejected.
        assertEquals(0, trace.rejected)
        assertFalse(trace.complete)
    }
}
