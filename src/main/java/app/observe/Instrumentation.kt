package app.observe

import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentedRunner

/** One runner type. Owns install, acceptance, and env shaping. */
interface Instrumentation {
    val id: String
    val label: String
    val mode: String

    /**
     * The registry asks instruments in list order, and the first that accepts wins.
     */
    fun accepts(runner: InstrumentedRunner): Boolean

    /** Whether what this runtime needs for captures is installed, read from disk. */
    suspend fun install(runners: List<InstrumentedRunner>): InstrumentStatus

    suspend fun installFor(runners: List<InstrumentedRunner>, root: String): InstrumentStatus

    /** Env additions/overrides for a capture of [runner]. */
    fun buildEnvironment(runner: InstrumentedRunner, env: Map<String, String>): Map<String, String>

    /**
     * Empty companion so extensions can be declared on Instrumentation.Companion.
     */
    companion object
}
