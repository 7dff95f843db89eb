package app.observe

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** What this folder can be captured from: its runners, the capture running now, and the clusters it names. */
class ListObserveSourcesTool(
    private val service: CaptureService,
    private val runners: RunnerScanner?,
) : AgentTool {

    override val name = "list_observe_sources"

    override val title = "Looking for what can be traced"

    override val description =
        "List what this folder can capture traces from: its saved runners (id, name, " +
            "toolchain, command, last run state, how it is instrumented as far as its " +
            "command and settings say, its OTEL_SERVICE_NAME, whether it is in the " +
            "capture running now), " +
            "the capture running now, and the Kubernetes contexts the kubeconfig names."

    /**
     * The schema has no properties, so `arguments` is never read and the tool always reports on
     * the whole open folder.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(arguments: JsonNode, ctx: ToolContext): ToolOutput {
        // With no folder open, the tool stops here and nothing below runs; the second string tells
        // the model what to do next.
        val path = service.folderPath
            ?: throw ToolArgumentException(
                "No folder is open.",
                "ask the person to open their project's folder first.",
            )
        // Only the first listed capture in state "receiving" counts as running. A failure here is
        // not caught, unlike the lookups below, so it ends the whole call.
        val capture = service.runInFolder { api, folder -> api.listCaptures(folder) }
            .firstOrNull { it.state == "receiving" }
        // With no runner scanner, the list is empty and the header below prints a count of 0.
        val saved = runners?.findRunners(java.nio.file.Path.of(path)) ?: emptyList()

        // Contexts stay null when the kubeconfig cannot be read.
        val contexts = service.cluster?.let { kube ->
            runCatching { kube.listKubeContexts() }.getOrNull()
        }
        // If this lookup fails, the per-runner app note is silently left out rather than failing
        // the report.
        val apps = runCatching { service.runInFolder { api, folder -> api.listInstrumentations(folder) } }
            .getOrNull() ?: emptyList()
        // Maps each runner id to the app that lists it. For example, an app with runners [a, b]
        // gives a→app and b→app. If two apps list the same id, `toMap` keeps the later one.
        val appByRunner = apps.flatMap { app -> app.runners.map { it to app } }.toMap()

        val output = buildString {
            append(
                if (capture == null) {
                    "No capture is running."
                } else {
                    "Capture `${capture.id}` is running " +
                        "(${capture.source}: ${capture.sourceRefs.joinToString()}), " +
                        "${capture.spans} spans so far" +
                        (capture.problem?.let { ". Its last read failed: $it" } ?: "") + "."
                },
            )

            // The count comes from `saved`, so a build without a scanner shows "(0)" followed by
            // the explanation line.
            append("\n\nRunners saved in this folder (${saved.size}):\n")
            if (runners == null) {
                append("- this build cannot list runners\n")
            } else if (saved.isEmpty()) {
                append("- none: the person adds one in the Run panel first\n")
            }
            for (runner in saved) {
                append("- `${runner.id}` ${runner.name}")
                runner.toolchain?.let { append(" ($it)") }
                // Groups print no command, because they cannot be captured on their own.
                append(
                    if (runner.group) {
                        ": a group of runners, cannot be captured itself"
                    } else {
                        ": `${runner.command}`"
                    },
                )
                append(" · last run: ${runner.state}")
                // Reported from this runner's own command and settings.
                append(" · instrumentation: ")
                append(
                    RunnerTools.detectInstrumentation(runner)
                        ?: "none seen in its command or settings (it may be set up in code)",
                )
                // Only the runner's own settings are checked for this variable.
                runner.settings["OTEL_SERVICE_NAME"]?.let { append(" · OTEL_SERVICE_NAME=$it") }
                appByRunner[runner.id]?.let { app ->
                    append(" · the app's ${app.label} instrumentation (${app.mode}): ")
                    append(
                        when {
                            // Code mode is tested first, so its `installed` flag is never
                            // reported.
                            app.mode == "code" -> "set up in code"
                            app.installed -> "installed"
                            else -> "not installed"
                        },
                    )
                }
                // Membership counts only for captures whose source is "runner-otlp"; a capture
                // from another source that lists the same id is not marked.
                if (capture != null &&
                    capture.source == "runner-otlp" &&
                    runner.id in capture.sourceRefs
                ) {
                    append(" · in the running capture")
                }
                append('\n')
            }

            append("\nKubernetes contexts: ")
            // These branches separate three cases: no cluster client, an unreadable kubeconfig
            // (null from `runCatching`), and a kubeconfig that names no contexts.
            if (service.cluster == null) {
                append("this build does not read the kubeconfig.")
            } else if (contexts == null) {
                append("the kubeconfig could not be read.")
            } else if (contexts.isEmpty()) {
                append("none; an EKS cluster is added from Cloud → Explorer → Kubernetes.")
            } else {
                append(
                    contexts.joinToString(
                        "; ",
                    ) { ctxr ->
                        "`${ctxr.name}`${if (ctxr.current) " (current)" else ""}" +
                            (ctxr.namespace?.let { " namespace $it" } ?: "") +
                            (ctxr.suggestedProfile?.let { " · AWS profile $it" } ?: "")
                    },
                )
            }
        }

        // The short display line counts group runners too. It shows 0 clusters both when there are
        // none and when the kubeconfig could not be read.
        return ToolOutput(
            text = output,
            display = "${saved.size} runners, ${contexts?.size ?: 0} clusters",
        )
    }
}
