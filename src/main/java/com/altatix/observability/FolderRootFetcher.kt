package com.altatix.observability

/** Returns the folder's root path. */
internal class FolderRootFetcher {
    /**
     * Only reads the property, so this never actually suspends.
     */
    suspend fun fetchRoot(folder: DefaultObservability.Folder): java.nio.file.Path = folder.root
}
