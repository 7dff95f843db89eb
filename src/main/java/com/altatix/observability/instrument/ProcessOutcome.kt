package com.altatix.observability.instrument

import app.observe.CaptureException

/**
 * The result of one run command: its exit code, its combined output and
 * whether it timed out.
 */
data class ProcessOutcome(
    val code: Int,
    val output: String,
    val timedOut: Boolean = false,
) {
    val ok: Boolean get() = code == 0 && !timedOut

    /**
     * Why it failed, read off its own output: the error lines if there are
     * any, else the last non-empty line, else the exit code.
     */
    fun why(): String {
        val lines = output.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Lines are trimmed first, so the ^ anchors still match markers that were indented.
        val error = lines.filter { ERROR.containsMatchIn(it) }
        return when {
            // This is checked before the output, so partial output from a timed-out run never
            // hides the timeout.
            timedOut -> "it did not finish in time"
            error.isNotEmpty() -> error.joinToString(" ")
            lines.isNotEmpty() -> lines.last()
            else -> "it exited with $code"
        }
    }

    /** Logs the failed step with the reason and returns the refusal to raise:
     *  504 when it timed out, else 502. */
    fun refusal(step: String, told: String): CaptureException {
        // Each call logs again, so calling this twice for one failure prints it twice.
        System.err.println("Trace instrumentation: $step failed (exit $code): ${why()}")
        return CaptureException(
            if (timedOut) 504 else 502,
            if (timedOut) "$told It did not finish in time." else told,
        )
    }

    private companion object {
        val ERROR =
            Regex("(npm (ERR!|error)|^ERROR:|^error:|No module named)", RegexOption.IGNORE_CASE)
    }
}
