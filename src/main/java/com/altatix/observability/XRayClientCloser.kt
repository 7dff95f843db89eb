package com.altatix.observability

import app.observe.XRayClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Closes an XRayClient on the IO dispatcher. */
internal class XRayClientCloser(private val client: XRayClient) {
    suspend fun invokeAsync(scope: CoroutineScope) {
        // The blocking close runs on an IO thread, and cancelling the caller interrupts it.
        kotlinx.coroutines.runInterruptible(Dispatchers.IO) { client.close() }
    }
}
