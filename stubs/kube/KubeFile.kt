// Stand-in for the objects a Kubernetes API server keeps and the spans its Jaeger or Tempo services
// hold: the shape of the JSON file the Kubernetes stand-in reads.
package stubs.kube

import com.altatix.client.observability.KubeTracingDiagnosis

/** The file: its kubeconfig contexts. */
internal data class KubeFile(val contexts: List<Context> = emptyList())

/** One context, its AWS profile and what its cluster holds. */
internal data class Context(
    val name: String,
    val current: Boolean = false,
    val namespace: String? = null,
    val awsProfile: String? = null,
    val services: List<Service> = emptyList(),
    val workloads: List<Workload> = emptyList(),
    val pods: List<Pod> = emptyList(),
    val instrumentations: List<KubeTracingDiagnosis.Instrumentation> = emptyList(),
)

/** A Kubernetes service; a Jaeger query (16686) or Tempo (3200) service holds [spans]. */
internal data class Service(val namespace: String, val name: String, val port: Int, val spans: List<StoredSpan> = emptyList())

/** A Deployment, StatefulSet or DaemonSet with its pod template's annotations and containers. */
internal data class Workload(
    val kind: String,
    val namespace: String,
    val name: String,
    val annotations: Map<String, String> = emptyMap(),
    val containers: List<Container> = emptyList(),
) {
    /** Its pod template asks the OpenTelemetry Operator for injection. */
    val annotated get() = annotations.any { (key, value) -> key.startsWith(INJECT) && value != "false" }

    /** One of its containers sets an OTEL_ variable itself. */
    val otelEnv get() = containers.any { container -> container.env.any { it.startsWith("OTEL_") } }

    /** The operator's language its images suggest, or null. */
    val language get() = containers.firstNotNullOfOrNull { container ->
        LANGUAGES.firstOrNull { (_, pattern) -> pattern.containsMatchIn(container.image) }?.first
    }

    private companion object {
        const val INJECT = "instrumentation.opentelemetry.io/inject-"
        val LANGUAGES = listOf(
            "java" to Regex("temurin|openjdk|jdk|jre|java|corretto"),
            "nodejs" to Regex("node"),
            "python" to Regex("python"),
            "dotnet" to Regex("dotnet|aspnet"),
            "go" to Regex("golang"),
        )
    }
}

/** A container: its image and the names of the variables it sets. */
internal data class Container(val image: String, val env: List<String> = emptyList())

/** A pod of [workload], and whether the operator injected it. */
internal data class Pod(val namespace: String, val name: String, val workload: String? = null, val injected: Boolean = false)

/**
 * A span a trace backend holds. [startMsAgo] is how long before the file was read it started
 * (negative: after), so the example's spans are recent whenever it is tried.
 */
internal data class StoredSpan(
    val trace: String,
    val span: String,
    val parent: String? = null,
    val service: String,
    val name: String,
    val kind: String = "internal",
    val status: String = "unset",
    val startMsAgo: Long,
    val durationMs: Long,
    val attributes: Map<String, String> = emptyMap(),
    val namespace: String? = null,
    val pod: String? = null,
)
