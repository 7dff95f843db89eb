package app.observe

/** The default kind of a tool call. */
object ToolKinds {
    fun kindOf(spec: ToolSpec): String = if (spec.readOnly) "read" else "call"
}
