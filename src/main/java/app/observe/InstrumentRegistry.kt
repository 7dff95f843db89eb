/*
 * Holds the runtime instrumentations and picks one for a runner by asking each, in list order,
 * whether it accepts, so the first match wins. Group runners never get one. Lookup by id likewise
 * returns the first entry with that id.
 */
package app.observe

import com.altatix.observability.instrument.InstrumentedRunner
import java.nio.file.Path

/**
 * Registry of [Instrumentation]s, looked up by runner or by id.
 */
class InstrumentRegistry(val instruments: List<Instrumentation>) {
    fun findFor(runner: InstrumentedRunner): Instrumentation? {
        if (runner.group) return null
        return instruments.firstOrNull { it.accepts(runner) }
    }

    fun findById(id: String): Instrumentation? = instruments.firstOrNull { it.id == id }

    companion object {
        /** Registration order is the acceptance precedence used by [findFor]. */
        fun createDefault(path: Path, ctx: ContextProvider): InstrumentRegistry = InstrumentRegistry(
            listOf(
                JavaAgentInstaller(path, context = ctx),
                NodeInstrumentation(path, contextProvider = ctx),
                PythonInstrumentation(path, context = ctx),
                DenoInstrumentation(),
                GoRustInstrumentation.go(),
                GoRustInstrumentation.rust(),
            ),
        )

        /**
         * A registry with no instrumentations, for which both lookups return null.
         */
        private val EMPTY = InstrumentRegistry(emptyList())
    }
}
