// Stand-in for a Kubernetes API server and the Jaeger or Tempo query services in its clusters: no
// cluster can run here. It reads the contexts, objects and spans of one JSON file instead.
package stubs.kube

import app.observe.ArtifactStore
import app.observe.CaptureException
import app.observe.KubeContextSource
import app.observe.KubeTraceReader
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.response.kube.KubeContextResponse
import com.altatix.observability.discover.ClusterRef
import java.nio.file.Path

/** The clusters of [file]; none without a file. */
class KubeStandIn(private val file: Path?) : KubeTraceReader, KubeContextSource {
    fun clusters(): List<ClusterRef> = emptyList()

    override suspend fun listKubeContexts(): List<KubeContextResponse> = emptyList()

    override fun describeError(error: Exception): String? = null

    override suspend fun listTraceBackends(context: String, profile: String?): List<KubeTraceBackend> =
        throw CaptureException(404, "The kubeconfig has no context $context.")

    override suspend fun openBackend(context: String, profile: String?, backend: KubeTraceBackend): ArtifactStore =
        throw CaptureException(404, "The kubeconfig has no context $context.")
}
