package com.altatix.client.observability

/** One instrumentation kind with the runners it applies to and its install state. */
data class InstrumentationView(
    val id: String,
    val label: String,
    val mode: String,
    val installed: Boolean,
    val version: String?,
    val runners: List<String>,
    val path: String?,
    val problem: String?,
)
