package com.altatix.observability

import com.altatix.observability.DefaultObservability.Folder

/**
 * Completes without doing anything with the folder.
 */
private suspend fun FolderAction.run(folder: Folder) {}
