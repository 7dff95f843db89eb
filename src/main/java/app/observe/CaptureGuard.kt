/*
 * Checks each batch before forwarding it to a delegate sink, failing with 410 after endCapture or
 * with 403 for unlisted sources. One mutex orders both operations.
 */
package app.observe

import com.altatix.observability.SpanBatch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CaptureGuard(
    private val allowedSources: Set<String>,
    private val delegate: SpanSink
) : SpanSink {
    private val mutex = Mutex()
    private var capturing = true

    override suspend fun ingest(source: String, batch: SpanBatch): Int = mutex.withLock {
        // 410 once the capture has ended, 403 for sources outside the allowed set
        if (!capturing) throw CaptureException(410, "Capture has ended.")
        if (source !in allowedSources) throw CaptureException(403, "Source is outside this capture.")
        delegate.ingest(source, batch)
    }

    /**
     * Waits for any running ingest to finish, so every later call fails with 410.
     */
    suspend fun endCapture() = mutex.withLock { capturing = false }
}
