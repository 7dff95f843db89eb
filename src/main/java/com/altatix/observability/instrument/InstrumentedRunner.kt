package com.altatix.observability.instrument

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Path

/**
 * One runner: its identity plus the definition that saved it, with the
 * views derived from that definition.
 */
data class InstrumentedRunner(val id: String, val root: Path, val definition: RunConfigurationRequest) {

    /**
     * Both read through to the definition on every access, so neither is cached here.
     */
    val name: String get() = definition.name
    val toolchain: String get() = definition.toolchain

    /** Its working directory, resolved against its root. */
    val cwd: Path get() = root.resolve(definition.cwd).normalize()

    /** The argv it launches: `[executable, ...args]`, or the shell command split on whitespace. Empty for a group. */
    val words: List<String>
        get() = when (definition.launch.mode) {
            "group" -> emptyList()
            "shell" -> (definition.launch.command ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            else -> listOfNotNull(definition.launch.executable) + definition.launch.args
        }

    /** The binary's own name, with any directory part stripped.
     *  Null when there is nothing to launch, as for a group. */
    val program: String?
        get() = words.firstOrNull()?.substringAfterLast('/')?.substringAfterLast('\\')

    /** Whether it is launched as a group. */
    val group: Boolean get() = definition.launch.mode == "group"

    companion object {
        /**
         * Path.of throws InvalidPathException when the root string is not a valid path on this
         * platform. The definition is kept as the response holds it.
         */
        fun fromResponse(response: RunConfigurationResponse) = InstrumentedRunner(
            id = response.id,
            root = Path.of(response.root),
            definition = response.definition,
        )
    }
}
