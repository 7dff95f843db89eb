/*
 * Answers a tool call by loading one capture, pulling every page of its services, and fetching the
 * calls between its services. The services are ranked by server requests, then by all spans. One
 * page of 40 services and at most 60 call edges are rendered as text. That text is returned with a
 * short count summary.
 */
package app.observe

import com.altatix.client.observability.ServiceSummary

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * capture_overview: one capture's services and the calls between them.
 */
class CaptureOverviewTool(private val observeClient: CaptureService) : AgentTool {

    override val name = "capture_overview"

    override val readOnly = true

    override val title = "Reading a capture's services"

    override val description = "One capture's services (by source and service name) with " +
            "spans, server requests, errors and p95, busiest first, and the calls between " +
            "services (count, errors, p95). Start here for any performance question."

    override val schema: JsonObjectSchema = ObserveTools.addCaptureProperty(JsonObjectSchema.builder())
        .addIntegerProperty("page", "Page of services, 40 each; 1 first.")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        // The capture's id keys both listing calls below, so the lookup must come first.
        val capture = observeClient.findCapture(JsonArgs.string(arguments, "capture"))
        val page = ObserveTools.readPage(arguments)
        // Every service, so "busiest" ranks the whole capture, not whichever page is loaded.
        val services = ArrayList<ServiceSummary>()
        var cursor: String? = null
        // Runs at least once with a null cursor and stops once a part comes back with no next
        // cursor.
        do {
            val part = observeClient.runInFolder { api, folder -> api.listServices(folder, capture.id, cursor) }
            services.addAll(part.items)
            cursor = part.next
        } while (cursor != null)
        val dependencies = observeClient.runInFolder { api, folder -> api.listDependencies(folder, capture.id) }
        // Ties on server requests fall back to total spans, so services with zero requests still
        // have an order.
        val ranked = services.sortedWith(
            compareByDescending<ServiceSummary> { it.serverSpans }.thenByDescending { it.observedSpans },
        )
        // Example: page 3 drops 80 and takes up to 40, which are ranked positions 81 to 120; a
        // page past the end yields nothing.
        val pageItems = ranked.drop((page - 1) * OVERVIEW_PAGE).take(OVERVIEW_PAGE)
        val text = buildString {
            append("Capture `${capture.id}` (${capture.state}, ${capture.source}): " +
                    "${capture.spans} spans")
            capture.problem?.let { append(". Last read failed: $it") }
            append("\n\nServices (${services.size}; source › service: server requests, errors, " +
                    "server p95, all spans):\n")
            // Checked against the full list, so a page past the end prints neither service lines
            // nor this line.
            if (services.isEmpty()) append("- none yet: nothing has arrived\n")
            for (service in pageItems) {
                append("- ${service.sourceRef} › ${service.service}: ${service.serverSpans} " +
                        "requests, ${service.serverErrors} errors")
                // The percentage is added only when there are requests, which avoids dividing by
                // zero.
                if (service.serverSpans > 0) {
                    append(" (${TraceFormat.formatPercent(service.serverErrors.toLong(), service.serverSpans.toLong())})")
                }
                // A missing p95 reads as too few requests when requests exist, and plain n/a
                // otherwise.
                append(", p95 ${service.serverP95Ns?.let(TraceFormat::formatDurationText)
                    ?: if (service.serverSpans > 0) "n/a (under 20 requests)" else "n/a"}")
                append(", ${service.observedSpans} spans\n")
            }
            // Example: 95 services on page 2 leaves 95 - 40 - 40 = 15. Past the end this goes
            // negative, so no hint is printed.
            val rest = ranked.size - (page - 1) * OVERVIEW_PAGE - pageItems.size
            if (rest > 0) append("… $rest more services, quieter: capture_overview page=${page + 1}\n")
            append("\nCalls between services (${dependencies.size}; caller → callee: calls, " +
                    "errors, p95 of the callee's span):\n")
            if (dependencies.isEmpty()) {
                append("- none observed: no span's observed parent is in another service\n")
            }
            // Edges print in the order listDependencies returns them.
            for (edge in dependencies.take(OVERVIEW_EDGE_CAP)) {
                append("- ${edge.fromSourceRef} › ${edge.fromService} → ${edge.toSourceRef} › " +
                        "${edge.toService}: ${edge.calls} calls, ${edge.errors} errors, p95 " +
                        "${TraceFormat.formatDurationText(edge.p95Ns)}\n")
            }
            if (dependencies.size > OVERVIEW_EDGE_CAP) {
                append("… ${dependencies.size - OVERVIEW_EDGE_CAP} more edges with fewer calls; " +
                        "the map card (show_observe_services) shows them all\n")
            }
        }
        // The summary counts all services and edges, not only the ones shown.
        return ToolOutput(
            text.trimEnd(),
            "${services.size} services, ${dependencies.size} calls",
        )
    }

    private companion object {

        private const val OVERVIEW_PAGE = 40

        // Edges beyond the cap are left to the map card.
        private const val OVERVIEW_EDGE_CAP = 60
    }
}
