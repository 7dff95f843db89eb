package app.observe

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the agent's model can call: its name, what it does, its arguments and the call itself. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema

    /** Read-only tools change nothing; every other tool takes the default kind. */
    val readOnly: Boolean get() = false

    suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput
}
