package app.observe

/** What the host knows of a tool when it sorts the calls. */
data class ToolSpec(val name: String, val readOnly: Boolean)
