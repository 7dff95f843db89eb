package com.altatix.observability

import com.altatix.client.observability.DependencyEdge

/** Reads the dependency edges for a query from the folder's store. */
internal class DependencyEdgeFetcher(private val query: String) {
    /**
     * The blocking store query runs on the caller's dispatcher, and cancellation interrupts its
     * thread.
     */
    suspend fun fetchEdges(folder: DefaultObservability.Folder): List<DependencyEdge> =
        kotlinx.coroutines.runInterruptible { loadEdges(folder, query) }

    private fun loadEdges(folder: DefaultObservability.Folder, query: String) =
        folder.store.queryEdges(query)
}
