/*
 * Answers an agent's request for trace backends in one kubeconfig context. The context argument is
 * required and the AWS profile is optional. Both go to host.runSafely, whose callback asks the API
 * for the kube backends with a folder. The reply is either a bulleted list or a "none found" reply
 * with a setup hint.
 */
package app.observe

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lists the Jaeger query and Tempo services that a Kubernetes context's
 * identity can see.
 */
internal class TraceBackendsTool(
  private val host: CaptureService,
) : AgentTool {
  override val name: String = "find_trace_backends"
  override val title: String = "Looking for Jaeger or Tempo in the cluster"
  override val description: String =
    "List the Jaeger query and Tempo HTTP services in a Kubernetes context, " +
      "every namespace its identity may list. Empty when the cluster has neither."
  override val schema: JsonObjectSchema =
    JsonObjectSchema
      .builder()
      .addStringProperty("context", "The kubeconfig context, as list_observe_sources named it.")
      .addStringProperty(
        "profile",
        "For an EKS cluster, the AWS profile to sign in as; leave out for the kubeconfig's own sign-in.",
      )
      .required("context")
      .build()

  override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
    // A missing context throws ToolArgumentException with a hint that points the agent at
    // list_observe_sources to get valid context names.
    val contextName = JsonArgs.string(args, "context")
      ?: throw ToolArgumentException(
        "context is required.",
        "call list_observe_sources for the contexts.",
      )
    // When profile is left out it stays null, which the schema describes as using the kubeconfig's
    // own sign-in.
    val services = host.runSafely { api, folder ->
      api.listKubeBackends(folder, contextName, JsonArgs.string(args, "profile"))
    }
    // An empty list is a normal answer, not an error, and its hint tells the agent what the
    // cluster would need.
    if (services.isEmpty()) {
      return ToolOutput(
        "`$contextName` has no Jaeger query service (port 16686) and no Tempo " +
          "(port 3200) that its identity can see.",
        display = "none found",
        hint = "say traces need a backend in the cluster: an OpenTelemetry Collector " +
          "that receives the services' OTLP and exports to Jaeger or Tempo.",
      )
    }
    // Each service becomes one bullet under a header line, so two services give three lines and
    // display "2 found".
    return ToolOutput(
      services.joinToString(prefix = "Trace backends in `$contextName`:\n", separator = "\n") { service ->
        "- ${service.kind} `${service.service}` in namespace ${service.namespace}, port ${service.port}"
      },
      display = "${services.size} found",
    )
  }
}
