/*
 * Lets the agent show one trace from a capture as a chat widget. `execute` resolves the capture
 * from the optional `capture` argument and lowercases the required trace id. It then lists that
 * trace's spans inside `runInFolder` before building the output, so any exception there ends the
 * call without a widget. The widget payload carries the folder path, capture id, trace id and the
 * optional `why` text.
 */
package app.observe

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Opens a trace's waterfall in the chat -- the evidence the narrative points at. */
class ShowTraceTool(private val service: CaptureService) : AgentTool {
    override val name = "show_observe_trace"
    override val title = "Showing a trace"
    override val description =
        "Show one trace's waterfall in the chat: the evidence for what you say about it. " +
            "Only a trace you read."

    override val schema: JsonObjectSchema = ObserveTools
        .addCaptureProperty(JsonObjectSchema.builder())
        .addStringProperty("trace", "The trace id.")
        .addStringProperty("why", "One sentence: what to look at in it.")
        .required("trace")
        .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
        val capture = service.findCapture(JsonArgs.string(args, "capture"))
        // The lowercased id is used for both the span lookup and the payload, so "ABC" and "abc"
        // give the same request.
        val traceId = JsonArgs.string(args, "trace")?.lowercase()
            ?: throw ToolArgumentException("trace is required.")
        service.runInFolder { client, folder -> client.listSpans(folder, capture.id, traceId, null) }
        // The title keeps the first eight characters of the id. `why` may be absent, and then its
        // payload entry is null.
        return ToolOutput(
            "The person now sees trace $traceId's waterfall.",
            display = traceId,
            widget = WidgetResponse(
                id = CardIds.next(context),
                type = "observe_trace",
                title = "Trace ${traceId.take(8)}",
                payload = mapOf(
                    "root" to service.folderPath,
                    "captureId" to capture.id,
                    "traceId" to traceId,
                    "why" to JsonArgs.string(args, "why"),
                ),
            ),
        )
    }
}
