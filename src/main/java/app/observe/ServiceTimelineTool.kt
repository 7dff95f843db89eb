/*
 * Renders a request, error and latency timeline for one service, one source, or a whole capture as
 * readable text rows. execute passes sourceRef, service and the bucket count to buildTimeline
 * without checking them; a missing name is passed on as null, which widens the scope. bucketLines
 * then walks the buckets once, left to right. It folds runs of empty buckets into one row, and
 * folds a busy bucket's alike followers into a single "more like it" line. sameBucket sets the
 * rule for when buckets count as alike, and formatBucketStart labels each row with both clock time
 * and raw nanoseconds.
 */
package app.observe

import com.altatix.client.observability.TimelineBucket
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import kotlin.math.abs

/** Requests, errors and latency of one service or a whole capture over time, in equal buckets. */
class ServiceTimelineTool(private val store: CaptureService) : AgentTool {
    override val name = "service_timeline"
    override val readOnly = true
    override val title = "Reading latency over time"
    override val description =
        "Requests, errors and p50/p95/p99 over the capture's time range in equal buckets, for one " +
            "service or the whole capture. Quiet stretches and runs of alike buckets are folded. Use " +
            "it to find when latency rose or errors began."
    override val schema = ObserveTools.addCaptureProperty(JsonObjectSchema.builder())
        .addStringProperty("sourceRef", "The service's source (runner id or chosen service), as capture_overview gave it.")
        .addStringProperty("service", "The service name.")
        .addIntegerProperty("buckets", "How many buckets, 10–240; 30 by default.")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        val view = store.findCapture(JsonArgs.string(args, "capture"))
        // The count is passed to buildTimeline as given; only the schema text names the 10–240
        // range.
        val buckets = JsonArgs.optInt(args, "buckets") ?: 30
        val timeline = store.runInFolder { client, folder ->
            client.buildTimeline(
                folder, view.id,
                JsonArgs.string(args, "sourceRef"),
                JsonArgs.string(args, "service"),
                buckets,
            )
        }
        // Both names give "src › svc", one name gives just that name, and neither gives "the whole
        // capture".
        val scope = listOfNotNull(JsonArgs.string(args, "sourceRef"), JsonArgs.string(args, "service"))
            .joinToString(" › ").ifEmpty { "the whole capture" }
        if (timeline.buckets.isEmpty()) {
            return ToolOutput(text = "Nothing in $scope yet.", display = "empty")
        }
        // bucketNs, fromNs, toNs and startNs are converted with toLong, so they are stored as
        // another numeric or text type.
        val bucketNs = timeline.bucketNs.toLong()
        val text = buildString {
            append("Timeline of $scope: ${timeline.buckets.size} buckets of ")
            append(TraceFormat.formatDuration(bucketNs))
            append(" from ").append(TraceFormat.formatTimestamp(timeline.fromNs.toLong()))
            append(" (fromNs ").append(timeline.fromNs).append(") to toNs ").append(timeline.toNs)
            append("; ")
            // Any population value other than "server" is described as root spans.
            append(
                if (timeline.population == "server") "SERVER spans"
                else "root spans (this scope has no SERVER spans)",
            )
            appendLine(" by start. Each row: bucket start (startNs), requests, errors, p50, p95, p99.")
            for (line in bucketLines(timeline.buckets)) appendLine(line)
        }.trimEnd()
        return ToolOutput(text, display = "${timeline.buckets.size} buckets")
    }

    /** Folds runs of empty buckets, and runs of alike neighbours (same requests and errors, p95 within 10%). */
    private fun bucketLines(buckets: List<TimelineBucket>): List<String> {
        val lines = ArrayList<String>()
        var i = 0
        // Each pass starts a run at i, advances run past the buckets it folds, then jumps i to
        // run, so every bucket is printed or folded exactly once.
        while (i < buckets.size) {
            val head = buckets[i]
            var run = i + 1
            if (head.requests == 0) {
                while (run < buckets.size && buckets[run].requests == 0) run++
                lines += if (run - i == 1) {
                    "- ${formatBucketStart(head)}: no requests"
                } else {
                    "- ${formatBucketStart(head)} to ${formatBucketStart(buckets[run - 1])}: ${run - i} buckets with no requests"
                }
            } else {
                lines += "- ${formatBucketStart(head)}: ${head.requests} req, ${head.errors} err, " +
                    "p50 ${TraceFormat.formatDurationText(head.p50Ns)}, " +
                    "p95 ${TraceFormat.formatDurationText(head.p95Ns)}, " +
                    "p99 ${TraceFormat.formatDurationText(head.p99Ns)}"
                // Followers are compared with the head bucket, not with each other, so a slow
                // drift cannot chain past 10% of the head's p95. A bucket with zero requests never
                // matches a busy head, so empty stretches always end the run.
                while (run < buckets.size && sameBucket(head, buckets[run])) run++
                if (run - i > 1) lines += "  … ${run - i - 1} more buckets like it, to ${formatBucketStart(buckets[run - 1])}"
            }
            i = run
        }
        return lines
    }

    private fun sameBucket(a: TimelineBucket, b: TimelineBucket): Boolean {
        if (a.requests != b.requests || a.errors != b.errors) return false
        val p95 = a.p95Ns?.toLongOrNull() ?: return false
        val other = b.p95Ns?.toLongOrNull() ?: return false
        // The tolerance is 10% of the first bucket's p95. With a head of 100 ms, a p95 of 108 ms
        // gives 8 × 10 = 80 ≤ 100 and matches, while 112 ms gives 120 > 100 and does not. A
        // missing or non-numeric p95 on either side never matches.
        return abs(p95 - other) * 10 <= p95
    }

    /**
     * Drops the text from " on" onward, which is the date part in formatTimestamp's output, and
     * appends the raw startNs in brackets.
     */
    private fun formatBucketStart(bucket: TimelineBucket): String =
        TraceFormat.formatTimestamp(bucket.startNs.toLong()).substringBefore(" on") + " (${bucket.startNs})"
}
