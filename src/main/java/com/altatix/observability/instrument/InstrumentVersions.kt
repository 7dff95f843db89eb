/*
 * Loads the pinned instrumentation versions once from a classpath properties resource and holds
 * them as five version strings.
 */
package com.altatix.observability.instrument

import java.util.Properties

/** The pinned instrumentation versions, read from instrumentation.properties. */
data class InstrumentVersions(
    val java: String,
    val nodeAuto: String,
    val nodeSdk: String,
    val pythonDistro: String,
    val pythonExporter: String,
) {
    companion object {
        /**
         * Built on first access; if the resource is missing, the error is thrown and retried on
         * each later access.
         */
        val PINNED: InstrumentVersions by lazy {
            val p = Properties()
            (InstrumentVersions::class.java.getResourceAsStream("/observability/instrumentation.properties")
                ?: error("observability/instrumentation.properties is missing from the build.")).use { p.load(it) }
            // A missing key makes getProperty return null, which throws when passed to these
            // non-null parameters.
            InstrumentVersions(p.getProperty("java"), p.getProperty("node.auto"), p.getProperty("node.sdk"),
                p.getProperty("python.distro"), p.getProperty("python.exporter"))
        }
    }
}
