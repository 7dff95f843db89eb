/*
 * Checks that a capture guard hands spans from an allowed source to its sink and returns the
 * sink's count. It refuses any other source with 403, and after endCapture it refuses every source
 * with 410.
 */
package app.observe

import com.altatix.observability.SpanBatch
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class CaptureGuardTest {
    @Test
    fun `a source outside the capture is refused 403, and every source 410 once it ended`() = runBlocking {
        // The sink answers 7 for any batch, so getting 7 back shows the call reached it.
        val guard = CaptureGuard(setOf("api"), object : SpanSink {
            override suspend fun ingest(runId: String, spans: SpanBatch) = 7
        })
        val batch = SpanBatch(emptyList(), 0)
        assertEquals(7, guard.ingest("api", batch))
        assertEquals(403, runCatching { guard.ingest("web", batch) }.exceptionOrNull().let { (it as CaptureException).statusCode })
        guard.endCapture()
        assertEquals(410, runCatching { guard.ingest("web", batch) }.exceptionOrNull().let { (it as CaptureException).statusCode })
        assertEquals(410, runCatching { guard.ingest("api", batch) }.exceptionOrNull().let { (it as CaptureException).statusCode })
    }
}
