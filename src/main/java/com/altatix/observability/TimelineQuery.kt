package com.altatix.observability

import com.altatix.client.observability.Timeline
import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.runInterruptible

/**
 * The blocking store call runs interruptibly so coroutine cancellation can stop it.
 */
private suspend fun TimelineQuery.run(folder: Folder): Timeline = runInterruptible { folder.store.timeline(traceId, sourceKind, filter, limit) }
