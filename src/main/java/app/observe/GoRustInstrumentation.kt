package app.observe

import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentedRunner

/**
 * Go / Rust: nothing to install. The program sets OpenTelemetry up in its own code.
 *
 * @param id           `"go"` / `"rust"`.
 * @param label        panel name.
 * @param toolchain    [InstrumentedRunner.toolchain] that identifies it.
 * @param programs     executables that also identify it.
 */
class GoRustInstrumentation(
    override val id: String,
    override val label: String,
    private val toolchain: String,
    private val programs: Set<String>,
) : Instrumentation {

    override val mode = "code"

    /**
     * Group runners are never accepted. A runner matches on its toolchain or on its program, and
     * either is enough.
     */
    override fun accepts(runner: InstrumentedRunner): Boolean =
        !runner.group && (runner.toolchain == toolchain || runner.program in programs)

    /** Nothing to write — the person wires OpenTelemetry in their own source. */
    override suspend fun install(runners: List<InstrumentedRunner>) = InstrumentStatus(false, null)

    /**
     * Always fails with 400, because there is nothing to install for Go or Rust.
     */
    override suspend fun installFor(runners: List<InstrumentedRunner>, root: String): InstrumentStatus =
        throw CaptureException(400, "$label has nothing to install: the program sets up OpenTelemetry in its code.")

    /** No extra variables for Go/Rust. */
    override fun buildEnvironment(runner: InstrumentedRunner, env: Map<String, String>): Map<String, String> = emptyMap()

    companion object {
        fun go() = GoRustInstrumentation("go", "Go", "go", setOf("go"))
        // Rust is recognised only through cargo, as toolchain or program; a runner invoking rustc
        // directly is not matched.
        fun rust() = GoRustInstrumentation("rust", "Rust", "cargo", setOf("cargo"))
    }
}
