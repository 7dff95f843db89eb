package com.altatix.client.observability

/** Calls from one source and service to another, with the callee span's p95. */
data class DependencyEdge(
    val fromSourceRef: String,
    val fromService: String,
    val toSourceRef: String,
    val toService: String,
    val calls: Int,
    val errors: Int,
    val p95Ns: String?,
)
