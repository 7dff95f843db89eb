package com.altatix.client.observability

/** Starts a capture of AWS X-Ray services. */
data class StartXRayCapture(
    val id: String,
    val connection: String,
    val region: String,
    val services: List<String>,
    val target: String,
)
