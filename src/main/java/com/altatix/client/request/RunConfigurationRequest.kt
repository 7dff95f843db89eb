package com.altatix.client.request

/** A runner's definition: its name, toolchain, working directory and how it launches. */
data class RunConfigurationRequest(
    val name: String,
    val toolchain: String,
    val cwd: String = ".",
    val launch: Launch,
) {
    /** mode is "shell" (command), "group", or anything else to run executable with args. */
    data class Launch(
        val mode: String,
        val command: String? = null,
        val executable: String? = null,
        val args: List<String> = emptyList(),
    )
}
