/*
 * Declares a read-only agent tool that lists the current folder's trace captures. execute takes no
 * arguments, fetches the captures through host.runInFolder, and either returns a "none" result
 * with a hint or joins one line per capture, built by formatCapture, under a header giving the
 * count.
 */
package app.observe

import com.altatix.client.observability.CaptureView
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class ListCapturesTool(private val host: CaptureService) : AgentTool {
    override val name = "list_captures"
    override val readOnly = true
    override val title = "Listing trace captures"
    override val description =
        "List this folder's trace captures, newest first: id, source, what was " +
            "captured, state, when, how many spans, rejected records and any read problem."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        val captures = host.runInFolder { api, folder -> api.listCaptures(folder) }
        // With no captures the summary is "none" and the hint points the agent at loading the
        // connect skill.
        if (captures.isEmpty()) {
            return ToolOutput(
                "This folder has no trace capture yet.",
                "none",
                hint = "help the person start one: load the connect skill.",
            )
        }
        val text = captures.joinToString(
            prefix = "Captures (${captures.size}), newest first:\n",
            separator = "\n",
        ) { capture -> formatCapture(capture) }
        return ToolOutput(text, "${captures.size} captures")
    }

    /**
     * Optional parts are added only when present: the rejected count when above zero, the end time
     * when endedAt is non-null, and the last read problem when set. A capture with none of these
     * yields only id, state, source, sources, spans and start.
     */
    private fun formatCapture(capture: CaptureView): String {
        val sources = capture.sourceRefs.joinToString()
        val rejected = if (capture.rejected > 0) ", ${capture.rejected} records rejected" else ""
        // Both startedAt and endedAt are multiplied by 1,000,000 before formatting, so a startedAt
        // of 1,700 is passed as 1,700,000,000.
        val started = TraceFormat.formatTimestamp(capture.startedAt * 1_000_000)
        val ended = capture.endedAt?.let { ", ended ${TraceFormat.formatTimestamp(it * 1_000_000)}" }.orEmpty()
        val problem = capture.problem?.let { ". Last read failed: $it" }.orEmpty()
        return "- `${capture.id}` ${capture.state}, ${capture.source} of $sources:" +
            " ${capture.spans} spans$rejected, started $started$ended$problem"
    }
}
