/*
 * Answers a tool call with one page of a service's operations as text lines of count, errors,
 * p50/p95/p99 and max. execute first resolves the capture from the optional "capture" argument,
 * then requires sourceRef and service, then fetches the full list through the store's folder
 * client. Paging happens in memory on that list, 30 rows at a time, keeping the order
 * listOperations returns. The final line tells the caller which page to ask for next.
 */
package app.observe

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** One service's operations, most frequent first, 30 to a page. */
class ServiceOperationsTool(private val store: CaptureService) : AgentTool {
    override val name = "service_operations"
    override val readOnly = true
    override val title = "Reading a service's operations"
    override val description =
        "One service's operations (HTTP routes, database operations, named spans) with count, " +
            "errors, p50/p95/p99 and max, most frequent first."
    override val schema = ObserveTools.addCaptureProperty(JsonObjectSchema.builder())
        .addStringProperty("sourceRef", "The service's source, as capture_overview gave it.")
        .addStringProperty("service", "The service name.")
        .addIntegerProperty("page", "Page of operations, 30 each; 1 first.")
        .required("sourceRef", "service")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        // The capture is looked up before sourceRef and service are checked, so a bad capture is
        // reported ahead of missing names.
        val view = store.findCapture(JsonArgs.string(args, "capture"))
        val sourceRef = JsonArgs.string(args, "sourceRef")
            ?: throw ToolArgumentException("sourceRef is required.", "capture_overview names each service's source.")
        val service = JsonArgs.string(args, "service")
            ?: throw ToolArgumentException("service is required.")
        val page = ObserveTools.readPage(args)
        // Every operation is fetched on every call; the page only decides which slice is printed.
        val all = store.runInFolder { client, folder ->
            client.listOperations(folder, view.id, sourceRef, service)
        }
        // An empty list means the capture holds no spans under that sourceRef and service, which
        // is often a misspelt name, so the hint points back to capture_overview.
        if (all.isEmpty()) {
            return ToolOutput(
                text = "$sourceRef › $service has no spans in this capture.",
                display = "none",
                hint = "check the names with capture_overview.",
            )
        }
        // Page 1 shows rows 0 to 29 and page 2 shows rows 30 to 59; a page past the end shows no
        // rows.
        val shown = all.drop((page - 1) * 30).take(30)
        val text = buildString {
            appendLine(
                "Operations of $sourceRef › $service (${all.size}), most frequent first: " +
                    "count, errors, p50, p95, p99, max.",
            )
            for (summary in shown) {
                append("- ${summary.operation} [${summary.kind}]: ${summary.count}")
                append(", ${summary.errors} err")
                append(", p50 ${TraceFormat.formatDurationText(summary.p50Ns)}")
                append(", p95 ${TraceFormat.formatDurationText(summary.p95Ns)}")
                append(", p99 ${TraceFormat.formatDurationText(summary.p99Ns)}")
                appendLine(", max ${TraceFormat.formatDurationText(summary.maxNs)}")
            }
            // Counts the rows after this page. With 75 operations on page 2 this gives 75 − 30 −
            // 30 = 15, so the footer offers page=3. On a page past the end the value is negative
            // and no footer is printed.
            val remaining = all.size - (page - 1) * 30 - shown.size
            if (remaining > 0) appendLine("… $remaining more, less frequent: service_operations page=${page + 1}")
        }.trimEnd()
        return ToolOutput(text, display = "${all.size} operations")
    }
}
