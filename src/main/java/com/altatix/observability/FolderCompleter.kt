package com.altatix.observability

/** Folder action that does nothing. */
internal class FolderCompleter {
    /**
     * Completes immediately and performs no work on the folder.
     */
    suspend fun complete(folder: DefaultObservability.Folder) {
    }
}
