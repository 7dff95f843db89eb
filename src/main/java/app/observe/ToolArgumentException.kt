package app.observe

/** A tool call the model can put right: the message, and a hint for what to do instead. */
class ToolArgumentException(override val message: String, val hint: String? = null) : RuntimeException(message)
