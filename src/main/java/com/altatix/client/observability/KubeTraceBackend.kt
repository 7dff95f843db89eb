package com.altatix.client.observability

/** A Jaeger or Tempo query service in a cluster. */
data class KubeTraceBackend(val kind: String, val namespace: String, val service: String, val port: Int)
