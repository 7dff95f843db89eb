package app.observe

/** Ids of the cards tools put in the chat. */
object CardIds {
    /** The card of the tool call [context] answers. */
    fun next(context: ToolContext): String = "card-${context.callId}"
}
