package com.altatix.client.observability

/** Filters of a trace search; after is the continuation of the previous page. */
data class TraceQuery(
    val sourceRef: String? = null,
    val service: String? = null,
    val fromNs: Long? = null,
    val toNs: Long? = null,
    val minDurationNs: Long? = null,
    val errors: Boolean = false,
    val after: String? = null,
)
