package app.observe

import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis

/**
 * The Kubernetes resolution layer for trace backends: lists the backends a
 * scope can read, and opens a [TraceBackendConnection] to one of them.
 */
interface KubeTraceReader {
    /**
     * Lists the trace backends serving a scope.
     */
    suspend fun listTraceBackends(
        context: String,
        profile: String?,
    ): List<KubeTraceBackend>

    /**
     * Opens a [TraceBackendConnection] to one backend's API.
     */
    suspend fun openBackend(
        context: String,
        profile: String?,
        backend: KubeTraceBackend,
    ): TraceBackendConnection

    /**
     * Diagnoses a scope's trace pipeline. By default this fails with 501.
     */
    suspend fun diagnose(
        context: String,
        profile: String?,
        namespace: String?,
        workloadKind: String?,
        workload: String?,
    ): KubeTracingDiagnosis = throw CaptureException(501, "This build cannot read Kubernetes.")

    /**
     * diagnose is not overridden here, so it still throws its own 501 with the "cannot read
     * Kubernetes" message.
     */
    companion object {
        /** A reader that fails with 501, for builds that cannot reach Kubernetes. */
        val UNAVAILABLE: KubeTraceReader =
            object : KubeTraceReader {
                override suspend fun listTraceBackends(
                    context: String,
                    profile: String?,
                ): List<KubeTraceBackend> = unavailable()

                override suspend fun openBackend(
                    context: String,
                    profile: String?,
                    backend: KubeTraceBackend,
                ): TraceBackendConnection = unavailable()

                // Returning Nothing lets this one helper stand in for each override's return type.
                private fun unavailable(): Nothing = throw CaptureException(501, "This build cannot reach Kubernetes.")
            }
    }
}
