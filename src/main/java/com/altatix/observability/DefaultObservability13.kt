package com.altatix.observability

import com.altatix.client.observability.OperationSummary
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

private object DefaultObservability13 {
    /**
     * Runs the blocking store query on the caller's dispatcher. Cancelling the coroutine
     * interrupts that thread instead of waiting for the query to finish.
     */
    suspend fun loadOperations(
        folder: Folder,
        environment: String,
        service: String,
        endpoint: String,
    ): List<OperationSummary> = runInterruptible {
        fetchOperations(folder, environment, service, endpoint)
    }

    private fun fetchOperations(
        folder: Folder,
        environment: String,
        service: String,
        endpoint: String,
    ): List<OperationSummary> = folder.store.findOperations(environment, service, endpoint)
}
