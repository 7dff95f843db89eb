package com.altatix.observability

import com.altatix.observability.DefaultObservability.Folder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.takeWhile

private object DefaultObservability15 {
    /**
     * The flow completes at the first null revision. filterNotNull only narrows the type, because
     * no null gets past takeWhile.
     */
    fun loadRevisions(folder: Folder): Flow<Long> =
        folder.revisions
            .takeWhile { it != null }
            .filterNotNull()
}
