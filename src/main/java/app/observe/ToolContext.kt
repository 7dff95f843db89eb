package app.observe

/** The tool call being answered. */
class ToolContext(val callId: String)
