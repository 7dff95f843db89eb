package com.altatix.client.observability

/** One trace found by a search; spansCursor reads its spans at the search's snapshot. */
data class TraceSummary(
    val traceId: String,
    val startNs: String,
    val endNs: String,
    val spans: Int,
    val errors: Int,
    val services: List<String>,
    val spansCursor: String,
    val rootService: String?,
    val rootOperation: String?,
    val durationNs: String,
)
