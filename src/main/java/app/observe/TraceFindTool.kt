package app.observe

import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Finds traces in a capture by source, service, root operation, start window, duration or errors,
 * and pages through them slowest, earliest or latest first.
 */
class TraceFindTool(
    private val store: CaptureService,
) : AgentTool {

    override val name = "find_traces"
    override val readOnly = true
    override val title = "Finding traces"
    override val description =
        "Find whole traces in a capture: those touching a service, starting in a window, " +
            "at least as long as minDurationMs, or with errors; slowest first unless asked " +
            "otherwise. Each with its duration, spans, errors, root operation and start."

    /**
     * Every filter is optional; fromNs and toNs are declared as strings rather than numbers and
     * are parsed to Long in execute.
     */
    override val schema = ObserveTools.addCaptureProperty(JsonObjectSchema.builder())
        .addStringProperty(
            "sourceRef",
            "Only traces with a span from this source.",
        ).addStringProperty(
            "service",
            "Only traces with a span from this service.",
        ).addStringProperty(
            "rootOperation",
            "Only traces whose root is this operation, exactly as a trace's root was given.",
        ).addStringProperty(
            "fromNs",
            "Only traces starting at or after this epoch-nanosecond instant " +
                "(a timeline row's startNs).",
        ).addStringProperty(
            "toNs",
            "Only traces starting before this instant.",
        ).addNumberProperty(
            "minDurationMs",
            "Only traces lasting at least this many milliseconds.",
        ).addBooleanProperty(
            "errors",
            "Only traces with an ERROR span.",
        ).addProperty(
            "order",
            JsonEnumSchema.builder()
                .enumValues("slowest", "earliest", "latest")
                .description("slowest by default.").build(),
        ).addIntegerProperty(
            "after",
            "Skip this many, for the next page (as the last answer said).",
        ).build()

    /**
     * Fetches every trace point of the capture, with sourceRef and service passed to the store,
     * then applies the other filters in memory, sorts, and returns one page plus statistics over
     * all matches.
     */
    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        val capture = store.findCapture(JsonArgs.string(args, "capture"))

        // A present value that is not a whole number fails the call; an absent one leaves that
        // bound off.
        val fromNs = JsonArgs.string(args, "fromNs")?.let {
            it.toLongOrNull() ?: throw ToolArgumentException("fromNs is a whole number of nanoseconds.")
        }
        val toNs = JsonArgs.string(args, "toNs")?.let {
            it.toLongOrNull() ?: throw ToolArgumentException("toNs is a whole number of nanoseconds.")
        }
        // Fractional milliseconds are allowed and truncated: 1.5 becomes 1 500 000 ns; a
        // non-numeric value is ignored rather than rejected.
        val minDurationNs = args["minDurationMs"]
            ?.takeIf { it.isNumber }
            ?.let { (it.asDouble() * 1_000_000).toLong() }
        // Only a JSON boolean true enables the error filter; a string such as "true" leaves it
        // off.
        val errors = args["errors"]?.takeIf { it.isBoolean }?.asBoolean() ?: false
        val rootOperation = JsonArgs.string(args, "rootOperation")
        val after = JsonArgs.optInt(args, "after") ?: 0

        val points = store.runInFolder { api, folder ->
            api.listTracePoints(
                folder,
                capture.id,
                JsonArgs.string(args, "sourceRef"),
                JsonArgs.string(args, "service"),
            )
        }
        // A trace is kept only if no requested filter rejects it: fromNs is inclusive, toNs
        // exclusive, and a trace lasting exactly minDurationMs passes.
        val matches = points.filter { p ->
            val tooEarly = fromNs != null && p.startNs.toLong() < fromNs
            val tooLate = toNs != null && p.startNs.toLong() >= toNs
            val tooShort = minDurationNs != null && p.durationNs.toLong() < minDurationNs
            val needsErrors = errors && p.errors <= 0
            val wrongRoot = rootOperation != null && p.rootOperation != rootOperation
            !(tooEarly || tooLate || tooShort || needsErrors || wrongRoot)
        }
        val order = JsonArgs.string(args, "order") ?: "slowest"
        // Any order other than earliest or latest sorts slowest first.
        val ordered = when (order) {
            "earliest" -> matches.sortedBy { it.startNs.toLong() }
            "latest" -> matches.sortedByDescending { it.startNs.toLong() }
            else -> matches.sortedByDescending { it.durationNs.toLong() }
        }

        // Returning here also protects the statistics below, since indexing or last() on an empty
        // durations list would throw.
        if (ordered.isEmpty()) {
            return ToolOutput(
                text = "No trace in capture `${capture.id}` matches.",
                display = "none",
                hint = "widen the filters, or check names with capture_overview.",
            )
        }
        // Paging by offset: after=20 with PAGE_SIZE 20 yields items 21 to 40 of the ordered list.
        val page = ordered.drop(after).take(PAGE_SIZE)

        // Statistics cover all matches, not just the page; for an even count the upper middle is
        // taken, so 4 durations give index 2, the third shortest.
        val durations = matches.map { it.durationNs.toLong() }.sorted()
        val text = buildString {
            append(
                "${matches.size} traces match in capture `${capture.id}`; their median lasts " +
                    "${TraceFormat.formatDuration(durations[durations.size / 2])}, ",
            )
            append(
                "the longest ${TraceFormat.formatDuration(durations.last())}. " +
                    "${JsonArgs.string(args, "order") ?: "slowest"} first, " +
                    "${after + 1}–${after + page.size}:\n",
            )
            page.forEach { appendLine(ObserveTools.describeTrace(it)) }
            // With 45 ordered traces, after=20 and a page of 20, rest is 5 and the next call is
            // told after=40.
            val rest = ordered.size - after - page.size
            if (rest > 0) {
                appendLine(
                    "… $rest more: find_traces with the same filters and " +
                        "after=${after + page.size}",
                )
            }
        }
        // The short display carries only the match count, while the text holds the page.
        return ToolOutput(
            text = text.trimEnd(),
            display = "${matches.size} traces",
        )
    }

    private companion object {
        /** Traces listed per answer. */
        const val PAGE_SIZE = 20
    }
}
