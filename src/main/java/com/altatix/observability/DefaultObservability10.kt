package com.altatix.observability

import com.altatix.observability.DefaultObservability.Folder

private object DefaultObservability10 {
    suspend fun runOnFolder(folder: Folder) {
        with(folder) {
        }
    }
}
