package com.altatix.observability

import java.nio.file.Path

/**
 * Path.of throws InvalidPathException when rawPath is malformed, before runners are looked up.
 */
private suspend fun RawPathResolver.run(): Set<String> = observability.eligibleRunners(Path.of(rawPath))
