/*
 * Provides a reader contract for trace backends, selected by name through one shared factory.
 * Callers obtain a reader via factory.create and then list services or read one service's spans
 * for a millisecond time window and a KubeScope.
 */
package com.altatix.observability.kube

import app.observe.JaegerTraceBackendReader
import app.observe.TempoTraceReader
import app.observe.TraceBackendConnection
import com.altatix.observability.ObservedSpan

/** Reads services and traces from a trace backend. */
interface TraceBackendReader {
    suspend fun listServices(connection: TraceBackendConnection): List<String>
    suspend fun readTraces(
        connection: TraceBackendConnection,
        service: String,
        startMillis: Long,
        endMillis: Long,
        scope: KubeScope,
    ): Read

    data class Read(val spans: List<ObservedSpan>, val rejected: Int)

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    class TraceBackendReaderFactory private constructor() {
        /**
         * Matching is exact and case-sensitive, so a name like "Jaeger" throws
         * IllegalArgumentException carrying that name.
         */
        fun create(name: String): TraceBackendReader = when (name) {
            "jaeger" -> JaegerTraceBackendReader()
            "tempo" -> TempoTraceReader()
            else -> throw IllegalArgumentException(name)
        }

        companion object {
            val INSTANCE = TraceBackendReaderFactory()
        }
    }

    companion object {
        /**
         * Exposes the factory on the interface, so callers can write
         * TraceBackendReader.factory.create("tempo").
         */
        val factory = TraceBackendReaderFactory.INSTANCE
    }
}
