package com.altatix.observability.xray

import com.altatix.client.observability.StartXRayCapture
import com.altatix.observability.ObservedSpan
import com.altatix.observability.SpanBatch
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.observe.CaptureException
import app.observe.Problematic
import app.observe.SpanSink
import app.observe.TraceSource
import app.observe.XRayClient
import app.observe.XRayClients

/**
 * Traces from AWS X-Ray for the requested services.
 *
 * Each tick lists trace summaries filtered by `service()` clauses, queues up to [FETCH_BUDGET]
 * trace ids that have not yet arrived complete, fetches them five at a time with `BatchGetTraces`
 * and hands the spans not delivered before to the sink, grouped by service.
 */
class XRayTraceSource(
    private val request: StartXRayCapture,
    private val connections: XRayClients,
    private val watched: StateFlow<Int>,
    private val context: CoroutineContext = Dispatchers.IO,
    private val now: () -> Long = {
        System.currentTimeMillis()
    },
    private val interval: Duration = 10.seconds,
    private val changed: () -> Unit = {},
) : TraceSource {
    override fun getKind(): String = "aws-xray"
    override fun getSourceRefs(): List<String> = request.services

    @Volatile private var lastError: String? = null

    fun getLastError() = lastError

    private fun setLastError(value: String?) {
        val previous = lastError
        lastError = value
        // Listeners fire only when the message changes, not on every tick.
        if (previous != value) changed()
    }

    override suspend fun openSink(sink: SpanSink): AutoCloseable {
        val client = connections.clientFor(request.connection)
        val scope = CoroutineScope(SupervisorJob() + context)
        scope.launch { collectTraces(client, sink) }
        return object : AutoCloseable, Problematic {
            override fun problem() = getLastError()

            override fun close() {
                // The loop is cancelled before the client it uses is closed.
                scope.cancel()
                client.close()
            }
        }
    }

    private suspend fun collectTraces(
        client: XRayClient,
        sink: SpanSink,
    ) {
        val region = request.region
        val traceFilter = toFilterExpression(sourceRefs)
        // Keys of the spans already handed to the sink.
        val spans = HashSet<String>()
        // Trace ids whose rejected count was already reported.
        val rejected = HashSet<String>()
        // Trace ids that arrived complete; their summaries are not queued again.
        val completed = HashSet<String>()
        // Trace ids waiting for BatchGetTraces, in summary order.
        var queue = linkedSetOf<String>()
        // Summary page to continue from on the next tick.
        var pending: Paging? = null
        // End of the last fully paged window; the next window starts a minute before it.
        var resume: Long? = null
        // A forbidden tick waits an interval times this.
        var backoff = 1
        while (true) {
            // Suspends here while nothing watches, so no X-Ray calls are made until the count is
            // above zero again.
            watched.first { it > 0 }
            backoff = 1
            var phase = ""
            try {
                phase = "xray:GetTraceSummaries"
                // A queue already holding FETCH_BUDGET ids skips listing and only drains.
                if (queue.size < FETCH_BUDGET) {
                    val page =
                        pending ?: run {
                            val to = now()
                            // The first window reaches 15 minutes back; later ones restart one
                            // minute before the last fully paged end, so late traces are listed
                            // again. Either way the window never starts more than six hours before
                            // now.
                            val first = resume?.let { it - BOOTSTRAP_OVERLAP } ?: (to - BOOTSTRAP_WINDOW)
                            Paging(max(first, to - HISTORY_LIMIT), to, null)
                        }
                    // Walk at most five pages, until the queue holds FETCH_BUDGET ids.
                    var token = page.next
                    var walked = 0
                    do {
                        val batch =
                            client.summarize(region, page.fromMs, page.toMs, traceFilter, token)
                        for (id in batch.ids) if (id !in completed) queue += id
                        token = batch.next
                        walked++
                        pending = token?.let { page.copy(next = it) }
                    } while (token != null && walked < 5 && queue.size < FETCH_BUDGET)
                    // The window only advances once its last page is read; until then the next
                    // tick resumes from the stored token.
                    if (token == null) resume = page.toMs
                }
                phase = "xray:BatchGetTraces"
                // take copies the ids into a new list, so removing them from the queue during the
                // loop is allowed.
                queue
                    .take(FETCH_BUDGET)
                    .chunked(5)
                    .forEach { ids ->
                        val pulled = client.fetchDocuments(region, ids)
                        // Ids leave the queue even when the trace is incomplete; a later summary
                        // queues them again.
                        queue.removeAll(ids.toSet())
                        pulled.forEach { document ->
                            if (processDocument(document, sink, spans, rejected))
                                completed += document.id
                        }
                    }
                setLastError(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: CaptureException) {
                // Status 410 ends collection for good; the loop is not retried.
                if (e.statusCode == 410) return
                // With the default 10-second interval, a 403 delays the next tick by one minute.
                if (e.statusCode == 403) backoff = BACKOFF
                setLastError(describe(phase, e.statusCode, e.message))
            } catch (e: Exception) {
                setLastError(describe(phase, null, e.message ?: e.javaClass.simpleName))
            }
            delay(interval * backoff)
        }
    }

    private suspend fun processDocument(
        document: XRayDocument,
        sink: SpanSink,
        spans: MutableSet<String>,
        rejected: MutableSet<String>,
    ): Boolean {
        val trace = XRayDecoder.decodeTrace(document)
        val checked = sourceRefs.toSet()
        // Spans of services that were not asked for are delivered under the owning service.
        val owner = sourceRefs.firstOrNull { it in trace.services } ?: sourceRefs.first()
        val fresh =
            trace.spans
                .filterNot { spans.contains(spanKey(it)) }
                .groupBy { if (it.service in checked) it.service else owner }
        val groups = fresh.toMutableMap()
        // The rejected count is reported at most once per trace id, even if the trace is fetched
        // again.
        val newRejected =
            if (trace.rejected > 0 && rejected.add(document.id)) trace.rejected else 0
        // The owner's batch carries the rejected count even when no fresh span is left for it.
        if (newRejected > 0 && owner !in groups) groups[owner] = emptyList()
        groups.forEach { (service, chunk) ->
            sink.ingest(service, SpanBatch(chunk, if (service == owner) newRejected else 0))
            // Keys are recorded only after ingest returns, so spans from a failed ingest are
            // offered again.
            chunk.forEach { spans += spanKey(it) }
        }
        return trace.complete
    }

    private fun describe(
        phase: String,
        status: Int?,
        message: String?,
    ) = if (status != 403) {
        "X-Ray in ${request.region}: $message"
    } else {
        "X-Ray in ${request.region} refused $phase: $message. The connection's identity needs " +
            "$phase (a capture calls xray:GetTraceSummaries and xray:BatchGetTraces; the " +
            "AWSXRayReadOnlyAccess policy has both)."
    }

    private fun spanKey(span: ObservedSpan): String = "${span.traceId}/${span.spanId}"

    private data class Paging(
        val fromMs: Long,
        val toMs: Long,
        val next: String?,
    )

    companion object {
        private const val FETCH_BUDGET = 50
        private const val BOOTSTRAP_WINDOW = 900_000L
        private const val BOOTSTRAP_OVERLAP = 60_000L
        private const val HISTORY_LIMIT = 21_600_000L
        private const val BACKOFF = 6

        /** Pattern a service name is expected to match. */
        val pattern = Regex("[\\p{L}\\p{N}_.:/%&#=+@ -]{1,128}")

        /** `service()` clauses joined with OR into an X-Ray filter expression. */
        fun toFilterExpression(services: List<String>): String =
            services.joinToString(" OR ") { "service(\"$it\")" }
    }
}
