package app.observe

import com.altatix.client.observability.TracePoint
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Shared pieces of the observe tools. */
object ObserveTools {
    /** The tools that read captures, each backed by the capture service. */
    fun createTools(service: CaptureService): List<AgentTool> = listOf(
        ListCapturesTool(service),
        CaptureOverviewTool(service),
        ServiceTimelineTool(service),
        ServiceOperationsTool(service),
        TraceFindTool(service),
        ReadTraceTool(service),
        CompareTracesTool(service),
    )

    /** The shared `capture` argument. */
    fun addCaptureProperty(builder: JsonObjectSchema.Builder): JsonObjectSchema.Builder =
        builder.addStringProperty(
            "capture",
            "The capture's id; leave out for the one running now, else the latest.",
        )

    /** The page argument for the larger reads. */
    fun readPage(args: JsonNode): Int {
        // A missing page means the first; zero or negative pages are rejected rather than clamped.
        val page = JsonArgs.optInt(args, "page") ?: 1
        if (page < 1) throw ToolArgumentException("page starts at 1.")
        return page
    }

    /** How a tool names the edge a trace served: the root span, or an honest note. */
    fun describeRoot(point: TracePoint): String = when {
        // With no root service the text says so instead of printing "null · null".
        point.rootService == null -> "no root observed"
        else -> "${point.rootService} · ${point.rootOperation}"
    }

    /** "- trace <id>: <duration>, <n> spans[, <m> ERROR], root <service · op>, at <when>". */
    fun describeTrace(point: TracePoint): String = buildString {
        append("- trace ${point.traceId}: ${TraceFormat.formatDurationText(point.durationNs)}, ")
        append("${point.spans} spans")
        // The ERROR part appears only when at least one span failed.
        if (point.errors > 0) append(", ${point.errors} ERROR")
        append(", root ${describeRoot(point)}")
        append(", at ${TraceFormat.formatTimestamp(point.startNs.toLong())}")
        // The raw nanosecond value follows the readable time so it can be passed back exactly.
        append(" (startNs ${point.startNs})")
    }
}
