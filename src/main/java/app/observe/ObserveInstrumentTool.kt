/*
 * Offers a card that installs a zero-code instrumentation, after checking the request against what
 * the open folder's runners report. execute looks up the requested id in the list that runInFolder
 * obtains from the API. If that entry's mode is not "zero-code", it refuses and points the model
 * at the code-setup tool. If the instrumentation is already installed, it returns a text-only
 * answer. Only otherwise does it take a card id and return a widget whose payload names the folder
 * and the id.
 */
package app.observe

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat that installs a zero-code instrumentation when the person clicks it.
 */
class ObserveInstrumentTool(private val service: CaptureService) : AgentTool {
    override val name = "show_observe_instrument"
    override val title = "Proposing to install instrumentation"
    override val description =
        "Put a card in the chat that installs a zero-code instrumentation (java, node, python) " +
            "when the person clicks it: downloaded once to this machine, then every captured " +
            "launch of those runners gets it. You cannot install it yourself."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "id",
            JsonEnumSchema.builder().enumValues("java", "node", "python")
                .description("As list_instrumentation named it.").build(),
        )
        .addStringProperty("why", "One sentence: which runners it is for.")
        .required("id", "why")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        // The schema's enum is not re-checked here: any id string is compared with the listed
        // views, so an unknown one fails the lookup below.
        val id = JsonArgs.string(args, "id") ?: throw ToolArgumentException("id is required.")
        // Only instrumentations listed for this folder can match, and the first view with an equal
        // id is used.
        val view = service.runInFolder { api, folder -> api.listInstrumentations(folder) }
            .firstOrNull { it.id == id }
            ?: throw ToolArgumentException(
                "No runner in this folder needs `$id` instrumentation.",
                "call list_instrumentation.",
            )
        // Any mode other than "zero-code" is refused, with a second message steering the model to
        // show_observe_code_setup.
        if (view.mode != "zero-code") {
            throw ToolArgumentException("${view.label} is set up in code, not installed.", "use show_observe_code_setup.")
        }
        // An installed instrumentation returns only text and the display "installed": no widget,
        // no hint, and CardIds.next is never called.
        if (view.installed) {
            return ToolOutput(
                "${view.label} instrumentation is already installed; captured launches of " +
                    "${view.runners.joinToString()} get it.",
                "installed",
            )
        }
        // The version appears only in the text for the model, while the card's payload carries
        // just the folder, the reason and the id.
        return ToolOutput(
            text = "The person now sees a card to install ${view.label} instrumentation (${view.version}).",
            display = view.label,
            widget = WidgetResponse(
                id = CardIds.next(ctx),
                type = "observe_instrument",
                title = "Install ${view.label} instrumentation",
                payload = mapOf(
                    "root" to service.folderPath,
                    "why" to JsonArgs.string(args, "why"),
                    "id" to id,
                ),
            ),
            hint = "stop here: the person installs it from the card, then starts a capture and starts the runners again.",
        )
    }
}
