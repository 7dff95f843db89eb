package com.altatix.observability

/** Folder action that does nothing. */
internal class FolderSettler {
    /**
     * Has no effect on the folder, and returns as soon as it is called.
     */
    suspend fun settle(folder: DefaultObservability.Folder) {
    }
}
