/*
 * Builds OTLP protobuf export requests for tests. span makes one span from hex ids and nanosecond
 * times, and export groups the spans under resources named by service.
 */
package com.altatix.observability

import com.google.protobuf.ByteString
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.AnyValue
import io.opentelemetry.proto.common.v1.KeyValue
import io.opentelemetry.proto.resource.v1.Resource
import io.opentelemetry.proto.trace.v1.ResourceSpans
import io.opentelemetry.proto.trace.v1.ScopeSpans
import io.opentelemetry.proto.trace.v1.Span
import io.opentelemetry.proto.trace.v1.Status
import java.util.HexFormat

/** Builds OTLP exports for tests: spans by hex ids, grouped by service. */
object Spans {
    /**
     * A missing parent becomes an empty parent id, which OTLP reads as a root span. error chooses
     * ERROR over UNSET as the status.
     */
    fun span(
        trace: String, id: String, parent: String?, name: String, startNs: Long, endNs: Long,
        kind: Span.SpanKind = Span.SpanKind.SPAN_KIND_INTERNAL, error: Boolean = false,
        attributes: Map<String, String> = emptyMap(),
    ): Span = Span.newBuilder()
        .setTraceId(bytes(trace)).setSpanId(bytes(id)).setParentSpanId(parent?.let(::bytes) ?: ByteString.EMPTY)
        .setName(name).setKind(kind).setStartTimeUnixNano(startNs).setEndTimeUnixNano(endNs)
        .setStatus(Status.newBuilder().setCode(if (error) Status.StatusCode.STATUS_CODE_ERROR else Status.StatusCode.STATUS_CODE_UNSET))
        .addAllAttributes(attributes.map { (k, v) -> keyValue(k, v) })
        .build()

    /**
     * Each service gets one ResourceSpans with a service.name attribute and a single scope that
     * holds its spans.
     */
    fun export(vararg services: Pair<String, List<Span>>): ExportTraceServiceRequest =
        ExportTraceServiceRequest.newBuilder().addAllResourceSpans(services.map { (service, spans) ->
            ResourceSpans.newBuilder()
                .setResource(Resource.newBuilder().addAttributes(keyValue("service.name", service)))
                .addScopeSpans(ScopeSpans.newBuilder().addAllSpans(spans))
                .build()
        }).build()

    fun keyValue(key: String, value: String): KeyValue =
        KeyValue.newBuilder().setKey(key).setValue(AnyValue.newBuilder().setStringValue(value)).build()

    /**
     * HexFormat.parseHex throws IllegalArgumentException on an odd length or a non-hex character,
     * so ids must be whole bytes of hex.
     */
    private fun bytes(hex: String): ByteString = ByteString.copyFrom(HexFormat.of().parseHex(hex))
}
