package com.altatix.observability

/** Folder action that does nothing. */
internal class FolderExecutor {
    /**
     * Returns at once without touching the folder, although callers must still suspend.
     */
    suspend fun execute(folder: DefaultObservability.Folder) {
    }
}
