package app.observe

/** Turns errors into messages for the person. */
object ErrorMessages {
    /** The error's own message, or [fallback] when it has none. */
    fun format(error: Throwable, fallback: String): String = error.message?.takeIf { it.isNotBlank() } ?: fallback
}
