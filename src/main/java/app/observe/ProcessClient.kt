package app.observe

import com.altatix.process.ProcessSpec
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs processes, handing their output on line by line. */
class ProcessClient {
    /** One line of output. */
    class Line(val text: String)

    /**
     * Runs [spec] to its end and returns its exit code. One that outlives [timeout] is killed and
     * fails with [ProcessFailure]; cancelling the caller kills it too.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration, onLine: (Line) -> Unit): Int = runInterruptible(Dispatchers.IO) {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(true)
        spec.cwd?.let { builder.directory(it.toFile()) }
        builder.environment().putAll(spec.env)
        if (!spec.captureOutput) builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        val process = builder.start()
        val reader = thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { onLine(Line(it)) } }
        try {
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                throw ProcessFailure("${spec.command.first()} did not finish in $timeout.")
            }
            reader.join()
            process.exitValue()
        } finally {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }
}
