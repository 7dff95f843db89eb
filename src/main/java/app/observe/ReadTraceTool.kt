/*
 * Resolves a capture, loads one trace's spans into a TraceTree and returns them as a text tree,
 * with a summary header when no span is focused. The execute method checks its arguments,
 * lowercases the trace and span ids before lookup, and rejects an unknown focus span before
 * rendering. The TraceTree does the tree layout and paging. The Summary companion builds the
 * header from the same TraceTree, and TraceFormat formats its durations, timestamps and
 * percentages.
 */
package app.observe

import app.observe.TraceFormat.formatDuration
import app.observe.TraceFormat.formatPercent
import app.observe.TraceFormat.formatTimestamp
import com.altatix.observability.chat.TraceTree
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Tool that prints one trace of a capture as a span tree, with a summary header. */
class ReadTraceTool(private val client: CaptureService) : AgentTool {
    override val name = "read_trace"
    override val readOnly = true
    override val title = "Reading a trace"
    override val description =
        "One trace's spans as a tree: depth first by start, each with service, operation, kind, status, " +
            "offset, duration and self time (time not covered by its children); the critical path marked *; three " +
            "or more alike siblings folded into one line with count, total and max; and where the time went by " +
            "service. Expand a collapsed or folded node with span (its id) and page its many children with page."
    override val schema = ObserveTools.addCaptureProperty(JsonObjectSchema.builder())
        .addStringProperty("trace", "The trace id.")
        .addStringProperty("span", "Show only the subtree under this span id, as the tree named it.")
        .addIntegerProperty("page", "With many children, which page of them (ranked by duration); 1 first.")
        .required("trace").build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        val captureName = JsonArgs.string(arguments, "capture")
        val snapshot = client.findCapture(captureName)
        // A missing trace argument throws ToolArgumentException with a hint to use find_traces, so
        // no spans are fetched.
        val traceId = JsonArgs.string(arguments, "trace")?.lowercase()
            ?: throw ToolArgumentException(
                "trace is required.", "find_traces gives trace ids.",
            )
        val spans = client.listSpans(snapshot.id, traceId)
        val trace = TraceTree(spans)
        val focus = JsonArgs.string(arguments, "span")?.lowercase()
        // An unknown focus id becomes an argument error naming both the trace and the span. A null
        // focus skips the check.
        if (focus != null && !trace.spansById.containsKey(focus)) {
            throw ToolArgumentException(
                "Trace $traceId has no span $focus.",
                "use a span id exactly as read_trace printed it after #.",
            )
        }
        val text = buildString {
            // Only the full tree gets the summary and the legend. A focused subtree prints just
            // its rendered spans.
            when (focus) {
                null -> {
                    appendLine(Summary.summarize(snapshot.id, traceId, trace))
                    appendLine()
                    appendLine(
                        "Spans (depth first by start; * critical path; + offset " +
                            "from the trace start; self = not covered by children):",
                    )
                }

                else -> Unit
            }
            // A null spanId renders the whole trace, and the page comes from
            // ObserveTools.readPage.
            append(trace.render(spanId = focus, page = ObserveTools.readPage(arguments)))
        }
        // The display count is the whole trace's span count, even when only a subtree is printed.
        return ToolOutput(text, display = "${trace.spansById.size} spans")
    }

    companion object Summary {

    fun summarize(captureId: String, traceId: String, trace: TraceTree): String = buildString {
        // Services are de-duplicated in the order the spans appear in spansById.
        val services = trace.spansById.values.map { it.span.service }.distinct()
        val errors = trace.spansById.values.count { it.isError }
        append(
            "Trace $traceId in capture `$captureId`: ${trace.spansById.size} spans across ${services.size} " +
                "services (${services.joinToString()}), ${formatDuration(trace.endNs - trace.startNs)} " +
                "from ${formatTimestamp(trace.startNs)}",
        )
        // The error count appears only when it is nonzero, for example ", 2 ERROR".
        if (errors > 0) append(", $errors ERROR")
        appendLine(".")
        val root = trace.roots.firstOrNull()
        when {
            // The first root is named as the trace root only when it has no parent id. Otherwise
            // its parent was not captured.
            root != null && root.span.parentSpanId == null ->
                append("Root: ${root.label} [${root.span.kind}].")
            else -> append("No root observed: its earliest span's parent was not captured.")
        }
        if (trace.roots.size > 1) append(" ${trace.roots.size} subtrees have no observed parent.")
        val byService = trace.totalSelfTimeByService()
        // The total self time is the denominator for each percentage. For self time 250 out of a
        // total of 1000, formatPercent gives (25000 + 500) / 1000 = 25%.
        val total = byService.sumOf { it.second }
        append("\nWhere the time went (self time by service): ")
        append(byService.take(8).joinToString { (service, self) ->
            "$service ${formatDuration(self)} (${formatPercent(self, total)})"
        })
        // The line lists at most eight services. With eleven services it ends ", and 3 more
        // services".
        if (byService.size > 8) append(", and ${byService.size - 8} more services")
        appendLine()
        // Lists the top five spans by self time, each with its id after #, which can be passed
        // back as span.
        append("Most self time: ${trace.topBySelfTime(5).joinToString("; ") { "${it.label} ${formatDuration(it.selfTime)} #${it.span.spanId}" }}")
    }
}
}
