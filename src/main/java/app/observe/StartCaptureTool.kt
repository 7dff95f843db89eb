/*
 * Turns a model's request for a trace capture into a card the person can click. It refuses while
 * another capture is receiving. It then checks the arguments for the chosen target: runners, kube
 * or xray. From those it builds the card's payload map. The card's label and the closing hint are
 * both derived from that payload. The only state involved is the injected capture service and
 * runner scanner; nothing is kept between calls.
 */
package app.observe

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Puts a card in the chat that starts a trace capture of the folder's runners, a Kubernetes
 * workload or pod, or AWS X-Ray services; the capture itself starts only when the person clicks it.
 */
internal class StartCaptureTool(
    private val workspace: CaptureService,
    private val runnerSource: RunnerScanner?,
) : AgentTool {
    override val name = "show_observe_start"
    override val title = "Proposing a trace capture"
    override val description =
        "Put a card in the chat that starts a trace capture when the person clicks it: of " +
            "some of the folder's runners (target runners, with runnerIds), of a Kubernetes " +
            "workload or pod (target kube, with its context and what was picked), or of AWS " +
            "X-Ray services (target xray, with the connection, region and services " +
            "find_xray_services gave). You cannot start a capture yourself."
    /**
     * Only why and target are required here; which other fields each target needs is enforced in
     * execute, not by the schema.
     */
    override val schema: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty("why", "One sentence: why these.")
            .addProperty("target", JsonEnumSchema.builder().enumValues("runners", "kube", "xray").build())
            .addProperty(
                "runnerIds",
                JsonArraySchema.builder()
                    .description("For runners: their ids, as list_observe_sources gave them.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .addStringProperty("context", "For kube: the kubeconfig context.")
            .addStringProperty("profile", "For kube on EKS: the AWS profile.")
            .addStringProperty("namespace", "For kube: the namespace.")
            .addStringProperty("objectKind", "For kube: Deployment, StatefulSet, Pod…")
            .addStringProperty("objectName", "For kube: the workload's name.")
            .addStringProperty("pod", "For kube: one pod, when the person picked one.")
            .addStringProperty("connection", "For xray: the AWS connection's id, as find_xray_services gave it.")
            .addStringProperty("region", "For xray: the region.")
            .addProperty(
                "services",
                JsonArraySchema.builder()
                    .description("For xray: 1–32 X-Ray service names, as find_xray_services gave them.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .addProperty(
                "guesses",
                JsonArraySchema.builder()
                    .description("For kube: the backend's service names you expect this workload to report, to tick first.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .required("why", "target")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
        val why = JsonArgs.string(args, "why") ?: throw ToolArgumentException("why is required.")
        // Every capture in the folder whose state is "receiving" counts as running. This check
        // comes before any target-specific validation, so even malformed arguments are rejected
        // with the running-capture message first.
        val running = workspace.runInFolder { client, folder -> client.listCaptures(folder) }
            .firstOrNull { it.state == "receiving" }
        if (running != null) {
            throw ToolArgumentException(
                "Capture `${running.id}` is already running; only one runs at a time.",
                "read it with capture_overview, or ask the person to stop it first.",
            )
        }
        // Each branch yields a map whose keys become the card payload; an unrecognised or missing
        // target falls through to the else branch.
        val payload = when (JsonArgs.string(args, "target")) {
            "kube" -> {
                val ctx = JsonArgs.string(args, "context") ?: throw ToolArgumentException("context is required for kube.")
                // When the contexts cannot be listed, the check is skipped.
                val contexts = workspace.cluster?.let { cluster -> runCatching { cluster.listKubeContexts() }.getOrNull() }
                if (contexts != null && contexts.none { it.name == ctx }) {
                    throw ToolArgumentException("The kubeconfig has no context `$ctx`.", "use a context from list_observe_sources.")
                }
                // The optional kube fields stay in the map as null values when absent, and root
                // may also be null here, unlike the runners branch, which requires an open folder.
                mapOf(
                    "root" to workspace.folderPath,
                    "why" to why,
                    "target" to "kube",
                    "context" to ctx,
                    "profile" to JsonArgs.string(args, "profile"),
                    "namespace" to JsonArgs.string(args, "namespace"),
                    "objectKind" to JsonArgs.string(args, "objectKind"),
                    "objectName" to JsonArgs.string(args, "objectName"),
                    "pod" to JsonArgs.string(args, "pod"),
                    "guesses" to RunnerTools.readStringList(args, "guesses"),
                )
            }
            "xray" -> {
                val connection = JsonArgs.string(args, "connection")
                    ?: throw ToolArgumentException("connection is required for xray.", "call find_xray_services for the connections.")
                val region = JsonArgs.string(args, "region") ?: throw ToolArgumentException("region is required for xray.")
                // Duplicates are dropped before counting, so 33 names with one repeated pass as 32
                // distinct services, while an empty or missing list fails.
                val services = RunnerTools.readStringList(args, "services").distinct()
                if (services.size !in 1..32) {
                    throw ToolArgumentException("services is required for xray: 1 to 32 names.", "call find_xray_services for the names.")
                }
                mapOf(
                    "root" to workspace.folderPath,
                    "why" to why,
                    "target" to "xray",
                    "connection" to connection,
                    "region" to region,
                    "services" to services,
                )
            }
            "runners" -> {
                // Repeated ids collapse to one, so the card never lists the same runner twice.
                val ids = RunnerTools.readStringList(args, "runnerIds").distinct()
                if (ids.isEmpty()) {
                    throw ToolArgumentException("runnerIds is required for runners.", "call list_observe_sources for their ids.")
                }
                // Only the runners branch needs an open folder, because the runners are found by
                // scanning it.
                val root = workspace.folderPath ?: throw ToolArgumentException("No folder is open.")
                // Without a runner scanner this map is empty, so every requested id counts as
                // unknown and the call fails. If two runners share an id, associateBy keeps the
                // last one.
                val discovered = runnerSource?.findRunners(Path.of(root)).orEmpty().associateBy { it.id }
                // Ids that are unknown or name a group cannot be captured.
                val unknown = ids.filter { discovered[it] == null || discovered.getValue(it).group }
                // All bad ids are reported in one message rather than stopping at the first.
                if (unknown.isNotEmpty()) {
                    throw ToolArgumentException(
                        "${unknown.joinToString()} is not a runner that can be captured.",
                        "use ids of runners (not groups) from list_observe_sources.",
                    )
                }
                // The checked, de-duplicated ids are sent, not the raw argument list.
                mapOf("root" to root, "why" to why, "target" to "runners", "runnerIds" to ids)
            }
            else -> throw ToolArgumentException("target is runners, kube or xray.")
        }
        // The casts hold because the runners and xray branches always store a List under these
        // keys. For example, ids a and b give "a, b". Services s1 and s2 in region r give "s1, s2
        // in X-Ray r". For kube, objectName api in context prod gives "api in prod", or just
        // "prod" when there is no objectName; pod and namespace never appear in the label.
        val label = when (payload["target"]) {
            "runners" -> (payload["runnerIds"] as List<*>).joinToString()
            "xray" -> "${(payload["services"] as List<*>).joinToString()} in X-Ray ${payload["region"]}"
            else -> listOfNotNull(payload["objectName"], payload["context"]).joinToString(" in ")
        }
        // Only a card is returned; nothing is captured until the person clicks it, and the hint
        // tells the model to stop and what to say.
        return ToolOutput(
            text = "The person now sees a card to start capturing traces of $label.",
            display = label,
            widget = WidgetResponse(
                id = CardIds.next(context),
                type = "observe_start",
                title = "Capture traces",
                payload = payload,
            ),
            hint = if (payload["target"] == "xray") {
                "stop here: the person starts it from the card. Say it reads X-Ray every 10 seconds " +
                    "while the view is open, and that X-Ray shows a request's trace some seconds after it ends."
            } else {
                "stop here: the person starts it from the card. Remind them to start the runners again " +
                    "after it starts, and to send a request."
            },
        )
    }
}
