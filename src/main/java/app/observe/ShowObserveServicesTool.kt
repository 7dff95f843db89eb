/*
 * Resolves a capture from the "capture" argument and returns a short text reply plus an
 * observe_services widget card. The card payload holds the service folder path, the resolved
 * capture id and the caller's "why" sentence.
 */
package app.observe

import com.altatix.client.observability.CaptureView
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Shows the capture's services and the calls between them as a map in the chat. */
class ShowObserveServicesTool(private val captures: CaptureService) : AgentTool {
    override val name = "show_observe_services"
    override val title = "Showing the service map"
    override val description = "Show the capture's services and the calls between them as a map in the chat."
    /**
     * Starts from the shared capture property so this tool's "capture" argument matches the other
     * observe tools, then adds "why".
     */
    override val schema: JsonObjectSchema = ObserveTools.addCaptureProperty(JsonObjectSchema.builder())
        .addStringProperty("why", "One sentence: what to look at in it.")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        // The reply and card use the resolved view's id rather than the raw argument text.
        val view: CaptureView = captures.findCapture(JsonArgs.string(arguments, "capture"))
        return ToolOutput(
            "The person now sees the service map of capture ${view.id}.",
            display = view.id,
            widget = WidgetResponse(id = CardIds.next(context), type = "observe_services", title = "Service map", payload = mapOf(
                "root" to captures.folderPath,
                "captureId" to view.id,
                "why" to JsonArgs.string(arguments, "why"),
            )),
        )
    }
}
