package com.altatix.client.observability

/** Starts a capture of a Kubernetes trace backend's services. */
data class StartKubeCapture(
    val id: String,
    val context: String,
    val profile: String? = null,
    val backend: KubeTraceBackend,
    val target: String,
    val namespace: String? = null,
    val pod: String? = null,
    val services: List<String>,
)
