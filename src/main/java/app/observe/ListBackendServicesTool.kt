/*
 * Declares an agent tool that reads the service names a Jaeger or Tempo trace backend in a
 * Kubernetes cluster holds traces for. execute validates its arguments, builds a KubeTraceBackend
 * from kind, namespace, service and port, and hands the read to the CaptureService through
 * runSafely, whose lambda receives an api and a folder. The returned collection becomes either a
 * "none" output with a hint or a bulleted list with a count as its summary.
 */
package app.observe

import com.altatix.client.observability.KubeTraceBackend
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class ListBackendServicesTool(private val host: CaptureService) : AgentTool {
    override val name = "list_backend_services"
    override val title = "Reading the services a trace backend knows"
    override val description: String =
        "List the service names (OTEL_SERVICE_NAME / service.name) a cluster's " +
            "Jaeger or Tempo has traces for, through a port-forward opened only for this read."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("context", "The kubeconfig context.")
        .addStringProperty("profile", "For an EKS cluster, the AWS profile; leave out otherwise.")
        .addProperty(
            "kind",
            JsonEnumSchema.builder()
                .enumValues("jaeger", "tempo")
                .description("As find_trace_backends said.")
                .build(),
        )
        .addStringProperty("namespace", "The backend's namespace.")
        .addStringProperty("service", "The backend's Kubernetes service name.")
        .addIntegerProperty("port", "The backend's port.")
        .required("context", "kind", "namespace", "service", "port")
        .build()

    /**
     * Required arguments are checked in schema order, so the first missing one raises the
     * ToolArgumentException; profile is not checked and is read only inside the lambda, so it may
     * pass through as null.
     */
    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        val cluster = JsonArgs.string(arguments, "context")
            ?: throw ToolArgumentException("context is required.")
        val kind = JsonArgs.string(arguments, "kind")
            ?: throw ToolArgumentException("kind is required.")
        val namespace = JsonArgs.string(arguments, "namespace")
            ?: throw ToolArgumentException("namespace is required.")
        val service = JsonArgs.string(arguments, "service")
            ?: throw ToolArgumentException("service is required.")
        // Port is read as an integer with optInt rather than as a string like the other arguments.
        val port = JsonArgs.optInt(arguments, "port")
            ?: throw ToolArgumentException("port is required.")

        val backend = KubeTraceBackend(kind, namespace, service, port)
        // This read goes through runSafely rather than the runInFolder used by list_captures; the
        // returned collection is treated as the service names, its size giving the count and each
        // element one bullet.
        val services = host.runSafely { api, folder ->
            api.fetchKubeTraceIds(
                folder,
                cluster,
                JsonArgs.string(arguments, "profile"),
                backend,
            )
        }
        // An empty result is not an error: the summary is "none" and the hint tells the agent what
        // must happen before anything can be captured.
        if (services.isEmpty()) {
            return ToolOutput(
                "${backend.service} knows no services yet: nothing has sent it traces.",
                "none",
                hint = "say the services must export OTLP to the collector or backend"
                    + " before there is anything to capture.",
            )
        }
        // For example, services a and b give "<service> has traces for 2 services:" followed by "-
        // a" and "- b", with the summary "2 services".
        return ToolOutput(
            "${backend.service} has traces for ${services.size} services:\n" +
                services.joinToString("\n") { "- $it" },
            "${services.size} services",
        )
    }
}
