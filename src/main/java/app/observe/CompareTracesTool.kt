/*
 * Compares two traces from one capture and writes a plain-text report for the agent. execute reads
 * the slow trace id and takes the typical id from the arguments, or picks the median-duration
 * other trace with the same root service and operation. It builds a TraceTree for each trace from
 * the store's spans and folds each tree into per-path statistics keyed by describePath. The union
 * of paths is sorted by absolute self-time difference, and the twelve largest are listed. Any
 * remaining paths are summarized by their largest gap, and the slow trace's critical path closes
 * the report.
 */
package app.observe

import com.altatix.observability.chat.TraceTree
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Diffs one trace's spans against another trace with the same root operation, grouping spans by
 * their place in the tree, so the LLM can answer "why is this slow" rather than only "how slow".
 */
class CompareTracesTool(
    private val store: CaptureService,
) : AgentTool {
    override val name = "compare_traces"
    override val title = "Comparing a slow trace with a typical one"
    override val description =
        "Compare a slow trace with a typical trace of the same root operation (picked as the median one when " +
            "typical is left out): which spans, by their place in the tree, took how much more self time, ran more " +
            "often, or appear in only one. This is what answers \"why is this slow\"."

    override val schema: JsonObjectSchema =
        ObserveTools
            .addCaptureProperty(JsonObjectSchema.builder())
            .addStringProperty("slow", "The slow trace's id.")
            .addStringProperty(
                "typical",
                "A typical trace's id; leave out to use the median trace with the same root operation.",
            ).required("slow")
            .build()

    override val readOnly = true

    override suspend fun execute(
        args: JsonNode,
        context: ToolContext,
    ): ToolOutput {
        val capture = store.findCapture(JsonArgs.string(args, "capture"))
        // Both ids are lowercased before lookup, so mixed-case input reaches listSpans and the
        // report in lower case.
        val slowId =
            JsonArgs.string(args, "slow")?.lowercase()
                ?: throw ToolArgumentException("slow is required.")
        val slow = TraceTree(store.listSpans(capture.id, slowId))
        val typicalArg = JsonArgs.string(args, "typical")?.lowercase()
        // An explicit typical id is used as given even if its root differs; only the fallback
        // checks root service and operation.
        val typicalId = typicalArg ?: pickTypicalTrace(capture.id, slowId, slow)
        val typical = TraceTree(store.listSpans(capture.id, typicalId))

        val slowStats = collectSpanStats(slow)
        val typicalStats = collectSpanStats(typical)
        // A path found in only one tree gets an empty SpanStats on the other side, so its
        // difference equals the present side's self time. For example, a path with 40 ms self time
        // only in the slow trace sorts as a 40 ms gap.
        val places = (slowStats.keys + typicalStats.keys)
            .map { path ->
                Triple(path, slowStats[path] ?: SpanStats(), typicalStats[path] ?: SpanStats())
            }.sortedWith(
                compareByDescending { (_, slowSide, typicalSide) ->
                    kotlin.math.abs(slowSide.selfTime - typicalSide.selfTime)
                },
            )

        val answer = buildString {
            append("Slow trace $slowId: ${TraceFormat.formatDuration(slow.endNs - slow.startNs)}, ")
            append("${slow.spansById.size} spans. ")
            append("Typical trace $typicalId: ${TraceFormat.formatDuration(typical.endNs - typical.startNs)}, ")
            append("${typical.spansById.size} spans.\n")
            append("Differences in self time by place in the tree, largest first ")
            append("(slow vs typical: count, self time, longest span):\n")
            for ((path, slowSide, typicalSide) in places.take(12)) {
                val delta = slowSide.selfTime - typicalSide.selfTime
                // The minus sign (U+2212) appears when the typical trace spent more self time at
                // this place.
                val sign = if (delta >= 0) "+" else "\u2212"
                append("- $path: $sign${TraceFormat.formatDuration(kotlin.math.abs(delta))} self \u00b7 ")
                append(
                    if (slowSide.count == 0) {
                        "only in the typical trace"
                    } else {
                        "\u00d7 ${slowSide.count}, " +
                            "${TraceFormat.formatDuration(slowSide.selfTime)}, " +
                            "max ${TraceFormat.formatDuration(slowSide.maxDuration)}"
                    },
                )
                append(" vs ")
                append(
                    if (typicalSide.count == 0) {
                        "absent"
                    } else {
                        "\u00d7 ${typicalSide.count}, " +
                            "${TraceFormat.formatDuration(typicalSide.selfTime)}, " +
                            "max ${TraceFormat.formatDuration(typicalSide.maxDuration)}"
                    },
                )
                slowSide.longestSpanId?.let { append(" \u00b7 slow's longest #$it") }
                append('\n')
            }
            // Because places is sorted descending, the entry at index 12 has the largest unlisted
            // difference and bounds every row after it. With 20 places this reports 8 more.
            if (places.size > 12) {
                val (_, slowSide, typicalSide) = places[12]
                append(
                    "\u2026 ${places.size - 12} more places differ by at most " +
                        "${
                            TraceFormat.formatDuration(kotlin.math.abs(slowSide.selfTime - typicalSide.selfTime))
                        } each\n",
                )
            }
            append("Critical path of the slow trace: ")
            append(slow.criticalNodes().joinToString(" \u2192 ") { node ->
                "${node.label} ${TraceFormat.formatDuration(node.durationNs)}"
            })
        }.trimEnd()
        return ToolOutput(answer, "$slowId vs $typicalId")
    }

    private suspend fun pickTypicalTrace(
        captureId: String,
        traceId: String,
        slow: TraceTree,
    ): String {
        // Only the first root is matched, so a trace with several roots is compared by its first
        // root's service and operation.
        val root =
            slow.roots.firstOrNull()
                ?: throw ToolArgumentException("Trace $traceId has no spans.")
        val points =
            store.runInFolder { client, folder -> client.listTracePoints(folder, captureId, null, null) }
        // Other traces with the same root, ordered by duration; the middle one is the median.
        val candidates = points
            .filter {
                it.traceId != traceId &&
                    it.rootService == root.span.service &&
                    it.rootOperation == root.span.operation
            }.sortedBy { it.durationNs.toLong() }
        // size / 2 takes the upper middle for even counts: with 4 candidates it takes index 2, the
        // third shortest, and with one candidate index 0. An empty list yields null and the error.
        return candidates.getOrNull(candidates.size / 2)?.traceId
            ?: throw ToolArgumentException(
                "No other trace has the root ${root.label}.",
                "pass typical with another trace's id, from find_traces.",
            )
    }

    /**
     * Mutable accumulator for one path; the default instance also stands for a path absent from a
     * trace.
     */
    private class SpanStats(
        var count: Int = 0,
        var selfTime: Long = 0,
        var maxDuration: Long = 0,
        var longestSpanId: String? = null,
    )

    /**
     * Spans sharing a described path are merged: counts and self times are summed, and the longest
     * duration is kept. Insertion order follows spansById.
     */
    private fun collectSpanStats(tree: TraceTree): Map<String, SpanStats> {
        val byPath = LinkedHashMap<String, SpanStats>()
        for (node in tree.spansById.values) {
            val stats = byPath.getOrPut(tree.describePath(node)) { SpanStats() }
            stats.count++
            stats.selfTime += node.selfTime
            // Using >= means a tie goes to the span visited later, so longestSpanId names the last
            // of equally long spans.
            if (node.durationNs >= stats.maxDuration) {
                stats.maxDuration = node.durationNs
                stats.longestSpanId = node.span.spanId
            }
        }
        return byPath
    }
}
