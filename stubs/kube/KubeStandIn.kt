// Stand-in for a Kubernetes API server and the Jaeger or Tempo query services in its clusters: no
// cluster can run here. It reads the contexts, objects and spans of one JSON file instead.
package stubs.kube

import app.observe.KubeContextSource
import app.observe.KubeTraceReader
import app.observe.TraceBackendConnection
import com.altatix.client.Json
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.observability.discover.ClusterRef
import java.nio.file.Path

/**
 * The clusters of [file]; none without a file. The file is read at its first use, and its spans'
 * times count from then.
 */
class KubeStandIn(private val file: Path?) : KubeTraceReader, KubeContextSource {
    private var readAtMs = 0L
    private val contexts by lazy {
        readAtMs = System.currentTimeMillis()
        file?.let { Json.mapper.readValue(it.toFile(), KubeFile::class.java).contexts }.orEmpty()
    }

    /** The contexts, as discovery probes them. */
    fun clusters(): List<ClusterRef> = contexts.map { ClusterRef(it.name, it.awsProfile) }

    override suspend fun listKubeContexts(): List<KubeContextResponse> =
        contexts.map { KubeContextResponse(it.name, it.current, it.namespace, it.awsProfile) }

    /** Only the cluster's own failures are explained; anything else is not the cluster's. */
    override fun describeError(error: Exception): String? = (error as? KubeFailure)?.message

    /** The context's services on Jaeger's query port or Tempo's HTTP port. */
    override suspend fun listTraceBackends(context: String, profile: String?): List<KubeTraceBackend> =
        find(context).services.mapNotNull { service ->
            BACKEND_PORTS[service.port]?.let { KubeTraceBackend(it, service.namespace, service.name, service.port) }
        }

    /** A port-forward to [backend]: it answers as the service on that port does, whatever kind was asked. */
    override suspend fun openBackend(context: String, profile: String?, backend: KubeTraceBackend): TraceBackendConnection {
        val service = find(context).services.firstOrNull {
            it.namespace == backend.namespace && it.name == backend.service && it.port == backend.port
        } ?: throw KubeFailure("`$context` has no service ${backend.namespace}/${backend.service} on port ${backend.port}.")
        return BackendStandIn(BACKEND_PORTS[service.port], service.spans, readAtMs)
    }

    /** Counts over the context's objects, in [namespace] when given; the Instrumentations of every namespace. */
    override suspend fun diagnose(
        context: String,
        profile: String?,
        namespace: String?,
        workloadKind: String?,
        workload: String?,
    ): KubeTracingDiagnosis {
        val cluster = find(context)
        val workloads = cluster.workloads.filter { namespace == null || it.namespace == namespace }
        val pods = cluster.pods.filter { namespace == null || it.namespace == namespace }
        val target = workload?.let { name ->
            val found = workloads.firstOrNull { it.name == name && (workloadKind == null || it.kind.equals(workloadKind, true)) }
                ?: throw KubeFailure("`$context` has no ${workloadKind ?: "workload"} $name${namespace?.let { " in namespace $it" }.orEmpty()}.")
            KubeTracingDiagnosis.Target(
                found.kind, found.namespace, found.name, found.annotated,
                pods.any { it.injected && it.namespace == found.namespace && it.workload == found.name },
                found.otelEnv, found.language,
            )
        }
        return KubeTracingDiagnosis(
            cluster.instrumentations, workloads.size, workloads.count { it.annotated },
            pods.count { it.injected }, workloads.count { it.otelEnv }, target,
        )
    }

    private fun find(context: String): Context =
        contexts.firstOrNull { it.name == context } ?: throw KubeFailure("The kubeconfig has no context `$context`.")

    /** A failure the cluster reports, which [describeError] explains. */
    class KubeFailure(message: String) : Exception(message)

    private companion object {
        val BACKEND_PORTS = mapOf(16686 to "jaeger", 3200 to "tempo")
    }
}
