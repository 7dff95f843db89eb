package com.altatix.client.observability

/** Equal time buckets over a capture; population is "server" or "root". */
data class Timeline(
    val fromNs: String,
    val toNs: String,
    val bucketNs: String,
    val population: String,
    val buckets: List<TimelineBucket>,
)
