package com.altatix.observability

import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.ServiceSummary
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

private object DefaultObservability16 {
    /**
     * Wraps the blocking page query so that cancelling the coroutine interrupts the thread. It
     * stays on the caller's dispatcher.
     */
    suspend fun loadServicePage(
        folder: Folder,
        environment: String,
        window: String,
    ): ObservationPage<ServiceSummary> = runInterruptible {
        fetchServicePage(folder, environment, window)
    }

    private fun fetchServicePage(
        folder: Folder,
        environment: String,
        window: String,
    ): ObservationPage<ServiceSummary> = folder.store.findServices(environment, window)
}
