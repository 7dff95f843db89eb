package app.observe

import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.SpanView
import java.util.concurrent.CancellationException

/**
 * The reading seam the trace tools depend on.
 *
 * Every trace tool needs the same three things before it can do anything: a client
 * to call, the folder it is observing, and a way to turn trouble into a message the
 * model can act on. Putting those here means a tool can be built from nothing but
 * this.
 *
 * [clientFactory] is called per use, so the tools always get a current client.
 */
class CaptureService internal constructor(
    private val clientFactory: () -> ObservabilityApi,
    private val folderProvider: () -> String?,
    /**
     * The cluster that can explain a failure, when one can be reached. It is
     * nullable but has no default: leaving it out must be a decision.
     */
    val cluster: KubeContextSource?,
) {
    /**
     * The open folder, or null when none is open. Tools report that in their own
     * words.
     */
    val folderPath: String?
        get() = folderProvider()

    /**
     * Run [block] against the open folder. The one place a missing folder and a
     * backend error become instructions the model can act on, rather than a bare
     * exception in the transcript.
     */
    internal suspend fun <T> runInFolder(block: suspend (ObservabilityApi, String) -> T): T {
        // Read once per call, so each call sees whichever folder is open now. A missing folder
        // fails here, before any client is made.
        val folder = folderProvider()
            ?: throw ToolArgumentException(
                "No folder is open.",
                "ask the person to open their project's folder first.",
            )
        return try {
            // A new client is made each time a block runs, never kept between calls.
            block(clientFactory(), folder)
        } catch (e: CaptureException) {
            // A capture that no longer exists is something the model can get out of:
            // listing again shows what is actually there.
            throw ToolArgumentException(
                e.message,
                if (e.statusCode == 404) "call list_captures for the captures, or find_traces for trace ids." else null,
            )
        }
    }

    /**
     * [runInFolder], but a failure the [cluster] can explain is turned into a message
     * about the cluster. Tool errors and cancellation pass through untouched.
     */
    internal suspend fun <T> runSafely(block: suspend (ObservabilityApi, String) -> T): T =
        try {
            runInFolder(block)
        } catch (e: ToolArgumentException) {
            // Rethrown before the generic catch, so argument errors and missing-folder messages
            // reach the model unchanged.
            throw e
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise it could be reported as a cluster failure.
            throw e
        } catch (e: Exception) {
            // When the cluster can explain the failure, say so, rather than leaving the
            // model with an exception string it cannot act on.
            val source = cluster
            if (source != null) {
                // Null means the cluster cannot explain this error, so the original exception is
                // rethrown below.
                val hosts = source.describeError(e)
                if (hosts != null) {
                    throw ToolArgumentException("The cluster could not be read: $hosts")
                }
            }
            throw e
        }

    /** The capture a trace tool is reading. [id] is optional. */
    suspend fun findCapture(id: String?): CaptureView {
        // Even with an id, every capture is listed and the id must match exactly.
        val captures = runInFolder { client, folder -> client.listCaptures(folder) }
        if (id != null) {
            return captures.firstOrNull { it.id == id }
                ?: throw ToolArgumentException(
                    "There is no capture `$id` in this folder.",
                    "call list_captures.",
                )
        }

        // Prefer the capture that is receiving, else the first one.
        return captures.firstOrNull { it.state == "receiving" } ?: captures.firstOrNull()
            ?: throw ToolArgumentException(
                "This folder has no trace capture yet.",
                "help the person start one: load the connect skill.",
            )
    }

    /**
     * Every span in a trace, across as many pages as the trace takes.
     *
     * The pages are read from capture [captureId].
     */
    suspend fun listSpans(captureId: String, traceId: String): List<SpanView> {
        val spans = ArrayList<SpanView>()
        // Null on the first request asks for the first page.
        var cursor: String? = null
        do {
            // Each page goes through runInFolder, so the folder and client are fetched again per
            // page.
            val page: ObservationPage<SpanView> = runInFolder { client, folder ->
                client.listSpans(folder, captureId, traceId, cursor)
            }
            spans += page.items
            // The loop ends only when the backend returns no next cursor.
            cursor = page.next
        } while (cursor != null)
        return spans
    }
}
