package app.observe

/** The tools an agent offers, by name. */
class ToolRegistry(val tools: List<AgentTool>) {
    private val byName = tools.associateBy { it.name }

    fun find(name: String): AgentTool? = byName[name]
}
