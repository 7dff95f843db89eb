package app.observe

import com.altatix.client.observability.StartKubeCapture
import com.altatix.observability.ObservedSpan
import com.altatix.observability.SpanBatch
import com.altatix.observability.kube.KubeScope
import com.altatix.observability.kube.TraceBackendReader
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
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

/**
 * One Kubernetes trace backend as a capture: a cursor-polling read that forwards spans not seen
 * before to a sink. Opening starts one poller coroutine on [context]; closing cancels it and
 * closes the backend connection.
 */
class KubeTraceCapture(
    private val request: StartKubeCapture,
    private val traceReader: KubeTraceReader,
    /** Polling waits until this count is positive. */
    private val subscribers: StateFlow<Int>,
    private val context: CoroutineContext = Dispatchers.IO,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pollDelay: Duration = 5.seconds,
    private val onChange: () -> Unit = {},
) : TraceSource {

    override fun getKind(): String = "kube-${request.backend.kind}"

    /** The services this capture queries. */
    override fun getSourceRefs(): List<String> = request.services

    private val scope = KubeScope(request.namespace, request.pod)

    /** Latest poll problem, or null after a successful poll. */
    @Volatile var lastError: String? = null
        private set

    private fun setLastError(value: String?) {
        val previous = lastError
        lastError = value
        if (previous != value) onChange() // notify only when the problem changes
    }

    override suspend fun openSink(sink: SpanSink): AutoCloseable {
        val reader = TraceBackendReader.factory.create(request.backend.kind)
        val source = traceReader.openBackend(request.context, request.profile, request.backend)
        // Each open gets its own scope, so close cancels only this sink's poller.
        val launchScope = CoroutineScope(SupervisorJob() + context)
        launchScope.launch { poll(source, reader, sink) }
        return object : AutoCloseable, Problematic {
            override fun problem(): String? = lastError
            override fun close() {
                launchScope.cancel()
                source.close()
            }
        }
    }

    private suspend fun poll(source: TraceBackendConnection, reader: TraceBackendReader, sink: SpanSink) {
        val services = sourceRefs.toSet()
        val seen = HashSet<String>() // "traceId/spanId" already emitted — the overlap's duplicates
        val lastEnds = HashMap<String, Long>() // per query service: newest span end (ms) already read
        val lastPolls = HashMap<String, Long>() // per query service: wall clock of the last poll
        while (true) {
            // This is checked once per round, so a count dropping mid-round does not stop the
            // remaining services.
            subscribers.first { it > 0 }
            for (service in sourceRefs) {
                val now = clock()
                // The first poll looks back FIRST_POLL_MS. Later polls start OVERLAP_MS before the
                // later of the last poll time and the newest span end. For example, last poll
                // 1_000_000 and newest end 990_000 give since = 940_000.
                val sinceMs = if (service !in lastPolls) {
                    now - FIRST_POLL_MS // catch recent work, not the backend's entire history
                } else {
                    // The next query overlaps what the last one covered; the seen-set drops the duplicates.
                    maxOf(lastPolls.getValue(service), lastEnds[service] ?: 0L) - OVERLAP_MS
                }
                try {
                    val page = reader.readTraces(source, service, sinceMs, now, scope)
                    // New spans go under the service they reported when this capture covers it,
                    // otherwise under the queried one.
                    val fresh = page.spans.filter { spanKey(it) !in seen }
                    val byService = fresh.groupBy { if (it.service in services) it.service else service }.toMutableMap()
                    // Rejected spans are counted under the queried service, even with no spans to carry.
                    if (page.rejected > 0 && service !in byService) byService[service] = emptyList()
                    for ((name, part) in byService) {
                        // The page's rejected count goes only to the queried service, so it is
                        // counted once.
                        sink.ingest(name, SpanBatch(part, if (name == service) page.rejected else 0))
                        // Keys are added only after ingest returns, so a batch whose ingest throws
                        // is offered again on the next overlapping poll.
                        for (span in part) seen += spanKey(span)
                    }
                    // The cursor keeps the newest span end even when spans arrived out of order;
                    // when nothing arrived it stands still.
                    val maxEnd = page.spans.maxOfOrNull { it.endNs / 1_000_000 }
                    // Converted from ns, so 1_500_000_000 ns becomes 1_500 ms. maxOf keeps the
                    // cursor from moving backwards.
                    if (maxEnd != null) lastEnds[service] = maxOf(lastEnds[service] ?: 0L, maxEnd)
                    // This is set only on success, so a failed service is retried next round from
                    // the same cursor.
                    lastPolls[service] = now
                    setLastError(null)
                } catch (e: CancellationException) {
                    throw e // the surrounding coroutine is being torn down
                } catch (e: CaptureException) {
                    // Returning ends the loop for every service, not just this one. lastError
                    // keeps whatever value it had.
                    if (e.statusCode == HttpURLConnection.HTTP_GONE) return // 410 stops this poller for good
                    setLastError("${request.backend.service} in ${request.backend.namespace}: ${e.message}")
                } catch (e: Exception) {
                    // Any other failure is shown as the capture's problem; the poller keeps running.
                    setLastError("${request.backend.service} in ${request.backend.namespace}: ${e.message ?: e.javaClass.simpleName}")
                }
            }
            // The wait runs after the whole round, so rounds are spaced by query time plus
            // pollDelay.
            delay(pollDelay)
        }
    }

    /** Identity of a span across overlapping polls. */
    private fun spanKey(span: ObservedSpan) = "${span.traceId}/${span.spanId}"

    private companion object {
        /**
         * 900_000 ms is 15 minutes of look-back, and 60_000 ms is one minute of overlap.
         */
        const val FIRST_POLL_MS = 900_000L
        const val OVERLAP_MS = 60_000L
    }
}
