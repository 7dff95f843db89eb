/*
 * Builds a read-only agent tool that fetches a cluster's tracing report through the capture
 * service and renders it as text for the model. Arguments go through JsonArgs into runSafely,
 * whose api call returns Instrumentations, workload counts and an optional single-workload target.
 * For an unannotated target with a guessed language, the text adds the needed annotation and a
 * kubectl patch the person runs.
 */
package app.observe

import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Why a cluster sends no traces: the operator's Instrumentation, how many workloads ask for
 * injection, how many pods were injected, and how many set OTEL_ variables. Diagnosis only;
 * changing an annotation is the person's move.
 */
class KubeTracingDiagnosisTool(private val service: CaptureService) : AgentTool {
    override val name = "diagnose_kube_tracing"
    override val title = "Checking why the cluster sends no traces"
    override val description = "Read-only: the OpenTelemetry Operator's Instrumentations in a cluster " +
        "(where each exports, which languages it configures), how many workloads ask for injection on " +
        "their pod template, how many pods were injected, how many set OTEL_ variables; with namespace, " +
        "kind and name, that workload's state and its guessed language. Use it when a backend knows no services."

    /**
     * Only context is required; kind and name together select one workload, and kind is limited to
     * the three enum values.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("context", "The kubeconfig context.")
        .addStringProperty("profile", "For an EKS cluster, the AWS profile; leave out otherwise.")
        .addStringProperty("namespace", "Only this namespace; leave out for all of them.")
        .addProperty("kind", JsonEnumSchema.builder()
            .enumValues("Deployment", "StatefulSet", "DaemonSet")
            .description("With name: one workload.").build())
        .addStringProperty("name", "The workload's name.")
        .required("context")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        // A null context from JsonArgs stops the call with an argument error before any cluster is
        // contacted.
        val kubeContext = JsonArgs.string(arguments, "context")
            ?: throw ToolArgumentException("context is required.")
        val namespace = JsonArgs.string(arguments, "namespace")
        val report = service.runSafely { api, folder ->
            api.diagnoseKubeTracing(
                folder, kubeContext,
                JsonArgs.string(arguments, "profile"), namespace,
                JsonArgs.string(arguments, "kind"), JsonArgs.string(arguments, "name"),
            )
        }

        val facts = buildString {
            append("In `$kubeContext`${if (namespace != null) ", namespace $namespace" else ""}:\n")
            if (report.instrumentations.isEmpty()) {
                append("- No OpenTelemetry Operator Instrumentation (the operator is not installed, or none is defined).\n")
            }
            for (instrumentation in report.instrumentations) {
                // A null endpoint is described as the default rather than left out, and an empty
                // language list becomes "no language section".
                val exports = instrumentation.endpoint ?: "its default endpoint"
                val languages = instrumentation.languages.joinToString().ifEmpty { "no language section" }
                append("- Instrumentation `${instrumentation.namespace}/${instrumentation.name}` exports to $exports; " +
                    "configures $languages.\n")
            }
            // The four counts are printed as reported, with no cross-check between them.
            append("- ${report.workloads} workloads; ${report.annotated} ask for injection on their pod template; " +
                "${report.injectedPods} pods were injected; ${report.otelEnv} set OTEL_ variables themselves.\n")
            // Only a non-null target adds the per-workload line and the possible patch advice.
            report.target?.let { tracing ->
                append("- ${tracing.kind} ${tracing.namespace}/${tracing.name}: " +
                    "${if (tracing.annotated) "asks for injection" else "no injection annotation"}, " +
                    "${if (tracing.injected) "a pod was injected" else "no pod injected"}, " +
                    "${if (tracing.otelEnv) "sets OTEL_ variables" else "no OTEL_ variables"}, " +
                    "language ${tracing.language ?: "unclear from its containers"}.\n")
                val language = tracing.language
                // Prefers an Instrumentation that lists the workload's language, else the first
                // one; e.g. java with [python-only, java] picks the second, and with [python-only]
                // still picks that one.
                val instrumentation = report.instrumentations.firstOrNull { language != null && language in it.languages }
                    ?: report.instrumentations.firstOrNull()
                // Advice is given only when the annotation is absent, a language was guessed, and
                // some Instrumentation exists to name.
                if (!tracing.annotated && language != null && instrumentation != null) {
                    // The key embeds the guessed language and the value is the chosen
                    // Instrumentation's namespace/name, e.g. inject-java: "otel/default".
                    val annotation = "instrumentation.opentelemetry.io/inject-$language"
                    val target = "${instrumentation.namespace}/${instrumentation.name}"
                    append("To inject it, its pod template needs the annotation `$annotation: \"$target\"`. " +
                        "The person applies it (the app never writes to a cluster), e.g.:\n")
                    append("kubectl --context $kubeContext -n ${tracing.namespace} patch " +
                        "${tracing.kind.lowercase()} ${tracing.name} --type merge -p ")
                    // The merge patch puts the annotation on spec.template.metadata, so the pod
                    // template changes, which is what makes the pods restart.
                    append("'{\"spec\":{\"template\":{\"metadata\":{\"annotations\":{\"$annotation\":\"$target\"}}}}}'\n")
                    append("The pods restart with the operator's agent; their spans go to " +
                        "${instrumentation.endpoint ?: "the Instrumentation's endpoint"}, " +
                        "which must forward to the trace backend.")
                }
            }
        }
        // The trailing newline is trimmed; the second value summarizes annotated over total
        // workloads, e.g. "3/12 annotated".
        return ToolOutput(facts.trimEnd(), "${report.annotated}/${report.workloads} annotated")
    }
}
