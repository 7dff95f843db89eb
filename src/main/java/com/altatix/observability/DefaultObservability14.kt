package com.altatix.observability

import com.altatix.client.observability.TracePoint
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

private object DefaultObservability14 {
    /**
     * The lookup blocks, so it runs inside runInterruptible, where cancelling the coroutine
     * interrupts the waiting thread. It does not switch dispatcher.
     */
    suspend fun loadTracePoints(
        folder: Folder,
        environment: String,
        service: String,
        operation: String,
    ): List<TracePoint> = runInterruptible {
        fetchTracePoints(folder, environment, service, operation)
    }

    private fun fetchTracePoints(
        folder: Folder,
        environment: String,
        service: String,
        operation: String,
    ): List<TracePoint> = folder.store.findTracePoints(environment, service, operation)
}
