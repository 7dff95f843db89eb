package com.altatix.process

import java.nio.file.Path

/** A process to start: its argv, folder, added environment and whether its output is read. */
data class ProcessSpec(
    val command: List<String>,
    val cwd: Path? = null,
    val env: Map<String, String> = emptyMap(),
    val captureOutput: Boolean = true,
)
