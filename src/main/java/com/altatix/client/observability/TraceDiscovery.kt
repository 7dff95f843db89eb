package com.altatix.client.observability

/** What can be traced from here, and when it was found. */
data class TraceDiscovery(
    val runners: List<DiscoveredRunner>,
    val aws: List<DiscoveredAws>,
    val clusters: List<DiscoveredCluster>,
    val time: Long,
)
