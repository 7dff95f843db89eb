/*
 * Walks the non-blank PATH directories in order and returns the first candidate that is a regular
 * executable file, or null if none is.
 */
package app.observe

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Minimal PATH resolver (no external dependency).
 */
internal object ExecutableLocator {
    fun findExecutable(name: String, pathEnv: String? = System.getenv("PATH")): Path? {
        // A ';' separator means Windows, so each directory tries `.cmd`, then `.exe`, then the
        // bare name.
        val names = if (File.pathSeparatorChar == ';') {
            listOf("$name.cmd", "$name.exe", name)
        } else {
            listOf(name)
        }
        return pathEnv
            .orEmpty()
            .split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .asSequence()
            .flatMap { dir -> names.asSequence().map { candidate -> Path.of(dir).resolve(candidate) } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }
}
