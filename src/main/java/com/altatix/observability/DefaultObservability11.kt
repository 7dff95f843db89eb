package com.altatix.observability

import com.altatix.observability.DefaultObservability.Folder

private object DefaultObservability11 {
    suspend fun flushFolder(folder: Folder) {
        with(folder) {
        }
    }
}
