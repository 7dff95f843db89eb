package app.observe

import com.altatix.observability.instrument.ProcessOutcome
import com.altatix.process.ProcessSpec
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.time.toDuration
import kotlin.time.DurationUnit

/**
 * Synchronous subprocess seam for the install path. [defaultRunner] is the real
 * implementation, routing through [ProcessClient] and capturing the output.
 */
fun interface ProcessRunner {
    fun run(command: List<String>, cwd: Path?, environment: Map<String, String>, timeoutSeconds: Long): ProcessOutcome

    companion object {
        /** Runs the command in the given cwd with the given environment, collecting its output,
         *  bounded by the timeout in seconds. */
        val defaultRunner: ProcessRunner = ProcessRunner { command, cwd, environment, timeoutSeconds ->
            val captured = StringBuilder()
            try {
                // This blocks the calling thread until the process exits or the timeout ends.
                val exitCode = runBlocking {
                    ProcessClient().run(
                        ProcessSpec(
                            command = command,
                            cwd = cwd,
                            env = environment,
                            captureOutput = true,
                        ),
                        timeout = timeoutSeconds.toDuration(DurationUnit.SECONDS),
                        onLine = { line -> captured.appendLine(line.text) },
                    )
                }
                // Any exit code is returned as-is; callers decide what counts as success.
                ProcessOutcome(exitCode, captured.toString())
            } catch (failure: ProcessFailure) {
                // Non-zero exit and timeout as data; the installers build the typed error.
                ProcessOutcome(-1, captured.toString(), timedOut = true)
            }
        }
    }
}
