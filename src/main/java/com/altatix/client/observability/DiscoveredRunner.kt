package com.altatix.client.observability

/** A saved runner that already turns on OpenTelemetry, and how. */
data class DiscoveredRunner(val id: String, val name: String, val instrumentation: String)
