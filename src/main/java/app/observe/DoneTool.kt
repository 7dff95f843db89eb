/*
 * A tool with no arguments that only answers "Turn ended.", displayed as "done"; it is read-only,
 * so ToolKinds sorts its calls as "read".
 */
package app.observe

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Ends the agent's turn. */
class DoneTool : AgentTool {
    override val name = "done"
    override val title = "Done"
    override val description = "End your turn once the person has the answer or has a card to click."
    /**
     * An empty object schema, so the call takes no arguments.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()
    override val readOnly = true

    override suspend fun execute(args: JsonNode, context: ToolContext) = ToolOutput("Turn ended.", "done")
}
