package com.altatix.client.observability

/** One stored span; parentObserved is null for a root. */
data class SpanView(
    val traceId: String,
    val spanId: String,
    val parentSpanId: String?,
    val sourceRef: String,
    val service: String,
    val operation: String,
    val kind: String,
    val status: String,
    val startNs: String,
    val endNs: String,
    val parentObserved: Boolean?,
)
