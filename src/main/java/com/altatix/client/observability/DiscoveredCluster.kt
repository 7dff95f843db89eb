package com.altatix.client.observability

/** A kubeconfig context with the trace backends found in it, or why none could be read. */
data class DiscoveredCluster(
    val context: String,
    val backends: List<KubeTraceBackend>,
    val profile: String?,
    val error: String? = null,
)
