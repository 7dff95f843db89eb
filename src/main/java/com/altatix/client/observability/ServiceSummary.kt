package com.altatix.client.observability

/** One source and service of a capture: its spans, server requests, errors and server p95. */
data class ServiceSummary(
    val sourceRef: String,
    val service: String,
    val observedSpans: Int,
    val serverSpans: Int,
    val serverErrors: Int,
    val serverP95Ns: String?,
)
