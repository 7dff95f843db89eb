package com.altatix.observability

import com.altatix.client.observability.SpanView
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

private object DefaultObservability17 {
    /**
     * If the store finds no matching span, the null result is returned unchanged. Cancelling the
     * coroutine interrupts the blocking lookup.
     */
    suspend fun loadSpan(
        folder: Folder,
        environment: String,
        service: String,
        operation: String,
        spanId: String,
    ): SpanView? = runInterruptible {
        fetchSpan(folder, environment, service, operation, spanId)
    }

    private fun fetchSpan(
        folder: Folder,
        environment: String,
        service: String,
        operation: String,
        spanId: String,
    ): SpanView? = folder.store.findSpan(environment, service, operation, spanId)
}
