package app.observe

import com.altatix.observability.instrument.InstrumentedRunner
import java.io.File

// Per-runner env shaping: service name plus disabled-exporter defaults. Also small
// append/quote helpers for env values.
object InstrumentEnvironment {
    /** Defaults the service name to the slugified runner name and disables the metrics/logs exporters. */
    fun buildEnvironment(runner: InstrumentedRunner, env: Map<String, String>): Map<String, String> = buildMap {
        // Only keys missing or blank in env are set, so caller values always win; falls back to
        // the slugified id, then "app".
        if (env["OTEL_SERVICE_NAME"].isNullOrBlank()) {
            put("OTEL_SERVICE_NAME", slugify(runner.name).ifEmpty { slugify(runner.id) }.ifEmpty { "app" })
        }
        if (env["OTEL_METRICS_EXPORTER"].isNullOrBlank()) put("OTEL_METRICS_EXPORTER", "none")
        if (env["OTEL_LOGS_EXPORTER"].isNullOrBlank()) put("OTEL_LOGS_EXPORTER", "none")
    }

    /**
     * "My App_v2" becomes "my-app-v2".
     */
    fun slugify(value: String): String = value.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun appendOption(env: Map<String, String>, key: String, option: String, marker: String): Pair<String, String>? {
        val current = env[key].orEmpty().trim()
        // Returns null when the marker is already present, so repeated calls never append twice.
        if (marker in current) return null
        return key to (if (current.isEmpty()) option else "$current $option")
    }

    /**
     * New entries come first; a blank existing value is dropped, so ["a"] with "b" gives "a:b" on
     * Unix.
     */
    fun appendPathEntries(env: Map<String, String>, key: String, entries: List<String>): Pair<String, String> =
        key to (entries + listOfNotNull(env[key]?.ifBlank { null })).joinToString(File.pathSeparator)

    fun quoteIfNeeded(value: String): String = if (value.any { it.isWhitespace() }) "\"$value\"" else value
}
