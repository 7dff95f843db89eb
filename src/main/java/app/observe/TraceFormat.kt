package app.observe

import java.time.Instant
import java.util.Locale

/** Renders durations, timestamps and percentages for trace text. */
object TraceFormat {

    /**
     * Below 100 ms one decimal is kept, so 12_345_678 ns prints "12.3 ms" but 250_000_000 ns
     * prints "250 ms".
     */
    fun formatDuration(ns: Long): String = when {
        ns < 1_000L -> "$ns ns"
        ns < 1_000_000L -> "%.0f \u00b5s".format(Locale.ROOT, ns / 1e3)
        ns < 100_000_000L -> "%.1f ms".format(Locale.ROOT, ns / 1e6)
        ns < 1_000_000_000L -> "%.0f ms".format(Locale.ROOT, ns / 1e6)
        else -> "%.2f s".format(Locale.ROOT, ns / 1e9)
    }

    /** Formats a duration given as text nanoseconds; "n/a" when it is missing or not a number. */
    fun formatDurationText(text: String?): String = text?.toLongOrNull()?.let(::formatDuration) ?: "n/a"

    /**
     * Instant.toString drops the fraction when it is zero and prints it with 3, 6 or 9 digits, so
     * it is cut or padded to milliseconds: 1_500_000_000 ns gives "00:00:01.500Z on 1970-01-01".
     */
    fun formatTimestamp(ns: Long): String {
        val instant = Instant.ofEpochSecond(ns / 1_000_000_000, ns % 1_000_000_000)
        val iso = instant.toString()
        val time = iso.substringAfter('T')
        val millis = if (time.contains('.')) {
            time.substringBefore('.') + "." +
                time.substringAfter('.').take(3).padEnd(3, '0') + "Z"
        } else time.removeSuffix("Z") + ".000Z"
        return "$millis on ${iso.substringBefore('T')}"
    }

    /** Locale-independent, rounded to the nearest percent. */
    fun formatPercent(part: Long, whole: Long): String =
        if (whole <= 0L) "0%" else "${(part * 100 + whole / 2) / whole}%"
}
