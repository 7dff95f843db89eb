package com.altatix.observability.chat

data class ObserveRunner(
    val id: String,
    val name: String,
    val toolchain: String?,
    val command: String,
    val state: String,
    val group: Boolean,
    /** OTel settings, e.g. OTEL_SERVICE_NAME, NODE_OPTIONS. */
    val settings: Map<String, String> = emptyMap(),
) {
    /**
     * setOf keeps insertion order, so iterating SETTINGS yields this display order.
     */
    companion object {
        /** The OTel setting keys, in display order. */
        val SETTINGS = setOf(
            "OTEL_SERVICE_NAME",
            "NODE_OPTIONS",
            "JAVA_TOOL_OPTIONS",
            "OTEL_DENO",
            "OTEL_TRACES_EXPORTER",
        )
    }
}
