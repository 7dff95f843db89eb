/*
 * Turns a model's call into a latency card. It resolves the capture through CaptureService, then
 * returns a ToolOutput: its text tells the model what the person now sees, and its widget payload
 * carries the folder, capture id, source and service for the chat to render. When no service name
 * is given, every label falls back to the whole capture.
 */
package app.observe

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Shows requests, errors and latency over time, for one service or the whole capture. */
class LatencyViewTool(private val service: CaptureService) : AgentTool {
    override val name = "show_observe_latency"
    override val title = "Showing latency over time"
    override val description =
        "Show requests, errors and latency over time in the chat, for one service or the whole capture."
    /**
     * No property is marked required, so any argument may be absent when execute reads it.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .let(ObserveTools::addCaptureProperty)
        .addStringProperty("sourceRef", "The service's source, as capture_overview gave it.")
        .addStringProperty("service", "The service name.")
        .addStringProperty("why", "One sentence: what to look at in it.")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        val capture = service.findCapture(JsonArgs.string(args, "capture"))
        // A null name selects the whole capture: the text says "the capture", the title says "all
        // services", and display falls back to the capture id.
        val name = JsonArgs.string(args, "service")
        return ToolOutput(
            text = "The person now sees ${name ?: "the capture"}'s latency over time.",
            display = name ?: capture.id,
            widget = WidgetResponse(
                id = CardIds.next(ctx),
                type = "observe_latency",
                title = "Latency: ${name ?: "all services"}",
                payload = mapOf(
                    "root" to service.folderPath,
                    "captureId" to capture.id,
                    "sourceRef" to JsonArgs.string(args, "sourceRef"),
                    "service" to name,
                    "why" to JsonArgs.string(args, "why"),
                ),
            ),
        )
    }
}
