package com.altatix.client.observability

/** One trace capture as listed: its source, what it drew from, its state and counts. */
data class CaptureView(
    val id: String,
    val source: String,
    val sourceRefs: List<String>,
    val startedAt: Long,
    val endedAt: Long?,
    val state: String,
    val spans: Int,
    val rejected: Long,
    val target: String?,
    val problem: String? = null,
    val instrumented: List<String>? = null,
)
