/*
 * Serializes installs of one runtime's tracing support behind a mutex and reports each real
 * install as a notifier Work item.
 */
package app.observe

import com.altatix.notification.Work
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TraceInstaller(private val notifier: ContextProvider, private val label: String) {
    private val mutex = Mutex()

    // Acquire, software already installed -> skip. Acquire with software not installed -> notifier Work + install.
    suspend fun install(root: String, alreadyInstalled: suspend () -> Boolean, installBlock: suspend () -> Unit) {
        mutex.withLock {
            // The check runs under the lock, so a caller that waited on another install sees it
            // finished and returns, which also releases the lock.
            if (alreadyInstalled()) return
            val work = notifier.begin(Work("instrumentation-install", "$label instrumentation", root))
            try {
                installBlock()
                work.note("Installed for trace captures.")
            } catch (error: CancellationException) {
                work.cancel()
                throw error
            } catch (error: CaptureException) {
                work.fail(error.message)
                throw error
            } catch (error: Exception) {
                val message = ErrorMessages.format(error, "Could not install tracing for $label. Try again.")
                work.fail(message)
                // Other errors become a CaptureException with status 502 that carries the
                // formatted message, so callers only need to handle CaptureException or
                // cancellation.
                throw CaptureException(502, message)
            }
        }
    }
}
