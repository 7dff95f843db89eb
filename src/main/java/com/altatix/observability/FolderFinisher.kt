package com.altatix.observability

/** Folder action that does nothing. */
internal class FolderFinisher {
    /**
     * Has an empty body, so calling it leaves the folder unchanged.
     */
    suspend fun finish(folder: DefaultObservability.Folder) {
    }
}
