package com.altatix.observability

import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.SpanView
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

private object DefaultObservability18 {
    /**
     * The blocking page query runs on the caller's dispatcher. Cancelling the coroutine interrupts
     * its thread through runInterruptible, rather than waiting for the query.
     */
    suspend fun loadSpanPage(
        folder: Folder,
        environment: String,
        service: String,
        operation: String,
    ): ObservationPage<SpanView> = runInterruptible {
        fetchSpanPage(folder, environment, service, operation)
    }

    private fun fetchSpanPage(
        folder: Folder,
        environment: String,
        service: String,
        operation: String,
    ): ObservationPage<SpanView> = folder.store.findSpans(environment, service, operation)
}
