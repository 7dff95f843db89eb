package app.observe

import com.altatix.ai.session.SessionSkill

/** An agent: its prompt, tools and skills, and how its tool calls are sorted. */
interface Agent {
    val id: String
    val toolRegistry: ToolRegistry
    val skills: List<SessionSkill>
    val prompt: String
    val maxTurns: Int
    val skillIds: Set<String>

    fun classify(spec: ToolSpec): String
}
