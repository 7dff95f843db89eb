/*
 * Reports whether instrumentation is installed, with its version, path and problem.
 */
package com.altatix.observability.instrument

data class InstrumentStatus(val installed: Boolean, val version: String?, val path: String? = null, val problem: String? = null)
