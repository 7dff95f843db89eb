/*
 * Creates a directory by filling a uniquely named hidden sibling and atomically renaming it onto
 * the target, so the target is either absent or complete. Any failure, including one inside
 * populate, removes the temporary tree and rethrows.
 */
package app.observe

import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.moveTo

object AtomicDirectories {
    fun ensureDirectory(path: Path, populate: (Path) -> Unit): Path {
        if (path.isDirectory()) return path
        path.parent.createDirectories()
        // For /data/cache this gives /data/.cache.part-<uuid> in the same parent, which keeps the
        // rename on one file system.
        val tmp = path.resolveSibling(".${path.fileName}.part-${UUID.randomUUID()}")
        tmp.createDirectories()
        try {
            populate(tmp)
            try {
                tmp.moveTo(path, StandardCopyOption.ATOMIC_MOVE)
            } catch (error: FileSystemException) {
                // Another caller filled path first, and a rename onto a full directory fails with
                // "Directory not empty" rather than FileAlreadyExistsException.
                if (!path.isDirectory()) throw error
                tmp.deleteRecursively()
            }
            return path
        } catch (error: Throwable) {
            tmp.deleteRecursively()
            throw error
        }
    }

    fun Path.deleteRecursively() {
        if (!exists()) return
        // Reverse path order puts children before their parents, so each directory is already
        // empty when it is deleted.
        Files.walk(this).use { paths ->
            paths.sorted(reverseOrder()).forEach { it.deleteIfExists() }
        }
    }
}
