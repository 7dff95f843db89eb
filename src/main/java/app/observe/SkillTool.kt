/*
 * Lets the model load a skill by id: the description lists each skill, the schema restricts id to
 * their ids, and the answer gives the skill's body and its tool names, displayed as its id.
 */
package app.observe

import com.altatix.ai.session.SessionSkill
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Hands the agent a skill's instructions and the tools it uses. */
class SkillTool(private val skills: List<SessionSkill>) : AgentTool {
    override val name = "load_skill"
    override val title = "Loading a skill"
    override val description = "Load a skill's instructions: " + skills.joinToString { "${it.id} (${it.description})" } + "."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty("id", JsonEnumSchema.builder().enumValues(skills.map { it.id }).build())
        .required("id")
        .build()
    override val readOnly = true

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
        val id = JsonArgs.string(args, "id")
        // A missing, blank or non-string id reads as null and also ends up in the throw below; the
        // hint lists every id.
        val skill = skills.firstOrNull { it.id == id }
            ?: throw ToolArgumentException("There is no skill `$id`.", "load one of ${skills.joinToString { it.id }}.")
        return ToolOutput("${skill.body}\n\nTools: ${skill.toolNames.joinToString()}", skill.id)
    }
}
