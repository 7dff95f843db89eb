package com.altatix.observability

import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.TraceSummary
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

/**
 * Cancelling the coroutine interrupts the blocking store lookup.
 */
private suspend fun TraceSearch.run(folder: Folder): ObservationPage<TraceSummary> = runInterruptible { folder.store.traces(id, query) }
