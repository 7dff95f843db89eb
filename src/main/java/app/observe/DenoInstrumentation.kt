package app.observe

import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentedRunner

/**
 * Deno: zero‑code, and Deno's OpenTelemetry export is **off unless `OTEL_DENO` is set**. So besides
 * the standard `OTEL_` variables we set `OTEL_DENO=true` for supervised Deno commands.
 */
class DenoInstrumentation : Instrumentation {

    override val id = "deno"
    override val label = "Deno"
    override val mode = "zero-code"

    override fun accepts(runner: InstrumentedRunner): Boolean =
        !runner.group && (runner.toolchain == "deno" || runner.program == "deno")

    /** Nothing to write. */
    override suspend fun install(runners: List<InstrumentedRunner>) = InstrumentStatus(true, null)

    override suspend fun installFor(runners: List<InstrumentedRunner>, root: String) = install(runners)

    /** The standard `OTEL_` variables, plus `OTEL_DENO=true` unless already set. */
    override fun buildEnvironment(runner: InstrumentedRunner, env: Map<String, String>): Map<String, String> {
        val base = InstrumentEnvironment.buildEnvironment(runner, env)
        // A non-blank OTEL_DENO the person already set is left alone, so "false" stays false. A
        // missing or blank value gets "true".
        val denoFlag = env["OTEL_DENO"]?.takeIf { it.isNotBlank() }?.let { emptyMap<String, String>() }
            ?: mapOf("OTEL_DENO" to "true")
        // With map plus, the right side wins on a shared key, so an added OTEL_DENO overrides one
        // from base.
        return base + denoFlag
    }
}
