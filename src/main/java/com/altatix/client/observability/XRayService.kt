package com.altatix.client.observability

/** A service X-Ray saw, with its requests and errors or faults. */
data class XRayService(val name: String, val type: String?, val requests: Long?, val errors: Long?)
