package com.altatix.observability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import app.observe.ArtifactStore

private object DefaultObservability12 {
    suspend fun closeAsync(scope: CoroutineScope, store: ArtifactStore) {
        // The blocking close runs on the IO dispatcher, and cancelling the caller interrupts that
        // thread rather than waiting.
        runInterruptible(Dispatchers.IO) {
            closeStore(store)
        }
    }

    private fun closeStore(store: ArtifactStore) {
        store.close()
    }
}
