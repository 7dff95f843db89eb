package com.altatix.observability.xray

import com.altatix.client.Json
import com.altatix.observability.ObservedSpan
import java.math.BigDecimal
import java.math.RoundingMode
import app.observe.OtlpSpanMapper
import app.observe.JsonScalars
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectReader

/**
 * Converts one trace's segment documents into OTLP-shaped spans.
 *
 * A top-level segment becomes a SERVER span; a subsegment becomes CLIENT or INTERNAL depending on
 * its namespace.
 *
 * One corrupt segment does not discard the whole trace: it is counted into the rejected total and
 * the rest of the trace still decodes.
 */
internal object XRayDecoder {

  // Floats are read as BigDecimal so epoch seconds keep their full fractional precision.
  private val reader: ObjectReader =
    Json.mapper.readerFor(JsonNode::class.java).with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)

  private fun JsonNode.asTextOrNull(): String? = JsonScalars.asScalarText(this)

  private val traceIdPattern = Regex("1-([0-9a-f]{8})-([0-9a-f]{24})")

  private val spanIdPattern = Regex("[0-9a-f]{16}")

  private val clientNamespaces = setOf("remote", "aws")

  // Largest epoch in seconds whose nanosecond value still fits in a Long.
  private val maxEpochSeconds: BigDecimal = BigDecimal.valueOf(9223372036L)

  /**
   * Turns an X-Ray trace id (1-<8 hex>-<24 hex>) into a 32-hex trace id, or null when it is
   * malformed or all zeros.
   */
  fun normalizeTraceId(raw: String?): String? {
    // Lowercasing first lets uppercase hex match. For example, 1-5759e988-bd862e3fe1be46a994272793
    // becomes 5759e988bd862e3fe1be46a994272793.
    val match = raw?.lowercase()?.let { traceIdPattern.matchEntire(it) } ?: return null
    val id = "${match.groupValues[1]}${match.groupValues[2]}"
    return if (id.any { it != '0' }) id else null
  }

  fun decodeTrace(document: XRayDocument): Trace {
    val spans = ArrayList<ObservedSpan>()
    var rejected = 0
    var complete = true
    val services = linkedSetOf<String>()

    // A segment that does not parse becomes null: it contributes no name and is counted as
    // rejected on the second pass.
    val segments = document.segments.map { runCatching { reader.readValue<JsonNode>(it) }.getOrNull() }
    // spanId -> owning segment's service, so a standalone subsegment document can resolve the
    // service of its parent.
    val spanService = HashMap<String, String>()
    // The first pass runs over every document before any span is built, so a subsegment document
    // listed before its parent segment still resolves its service. Subsegment documents add no
    // entries here.
    for (segment in segments) {
      if (segment == null || segment.path("type").asTextOrNull() == "subsegment") continue
      val name = segmentName(segment)
      // The raw name is recorded, not the sanitized service name. This includes segments that are
      // rejected later.
      segment.path("name").asTextOrNull()?.let { services.add(it) }
      // A span id seen again later overwrites the earlier service mapping.
      collectSpanIds(segment) { id -> spanService[id] = name }
    }

    for (segment in segments) {
      if (segment == null) {
        rejected++
        continue
      }
      // trace_id wins; fall back to the document's id only when the segment omits it.
      val traceId = normalizeTraceId(segment.path("trace_id").asTextOrNull() ?: document.id)
      if (traceId == null) {
        rejected += countSegments(segment)
        continue
      }
      val isSubsegment = segment.path("type").asTextOrNull() == "subsegment"
      val parent = segment.path("parent_id").asTextOrNull()?.lowercase()
      // Reject a parent that is not a 16-hex span id.
      if (parent != null) {
        if (!spanIdPattern.matches(parent)) {
          rejected += countSegments(segment)
          continue
        }
        // An all-zero parent id names no real span, so the whole tree is dropped.
        if (parent.all { it == '0' }) {
          rejected += countSegments(segment)
          continue
        }
      }
      // A subsegment with no parent, or whose parent id maps to no segment, is given the service
      // "unknown".
      var entryService =
        if (isSubsegment) parent?.let { spanService[it] } ?: "unknown" else segmentName(segment)
      complete = appendSpans(
        complete = complete,
        rejected = { rejected += it },
        out = spans,
        segment = segment,
        traceId = traceId,
        parentId = parent,
        service = entryService,
        server = !isSubsegment,
      )
    }
    return Trace(spans, rejected, complete, services)
  }

  /**
   * Returns false once any segment in this tree is open, and a false `complete` is never turned
   * back to true. An open segment's subtree is neither emitted nor counted as rejected.
   */
  private fun appendSpans(
    complete: Boolean,
    rejected: (Int) -> Unit,
    out: MutableList<ObservedSpan>,
    segment: JsonNode,
    traceId: String,
    parentId: String?,
    service: String,
    server: Boolean,
  ): Boolean {
    // A segment with no end_time, or one flagged in_progress, is still open, so the trace is
    // reported as incomplete.
    if (segment.path("in_progress").asBoolean(false) || segment.get("end_time") == null) return false
    val span = toObservedSpan(segment, traceId, parentId, service, server)
    if (span == null) {
      // A rejected span takes its whole subtree with it, and every node in it is counted.
      rejected(countSegments(segment))
      return complete
    }
    out.add(span)
    // Nested subsegments keep the entry service and hang off this span.
    var allChildren = complete
    // Each child receives the running flag, so one open descendant makes the whole result false.
    for (child in segment.path("subsegments")) {
      allChildren =
        appendSpans(allChildren, rejected, out, child, traceId, span.spanId, service, false)
    }
    return allChildren
  }

  private fun toObservedSpan(
    segment: JsonNode,
    traceId: String,
    parentId: String?,
    service: String,
    server: Boolean,
  ): ObservedSpan? {
    // A span id must be 16 hex digits and not all zeros.
    val spanId = segment.path("id").asTextOrNull()?.lowercase() ?: return null
    if (!spanIdPattern.matches(spanId) || spanId.all { it == '0' }) return null
    // A span cannot be its own parent.
    if (spanId == parentId) return null
    // Reject a malformed or reversed X-Ray epoch rather than clamping it.
    val startNanos = toEpochNanos(segment["start_time"]) ?: return null
    val end = toEpochNanos(segment["end_time"]) ?: return null
    // A start below half a nanosecond rounds to 0 and is rejected. An end equal to the start is
    // kept as a zero-duration span.
    if (startNanos <= 0L || end < startNanos) return null

    // A "remote" or "aws" namespace marks a downstream call; anything else that is not an entry
    // segment stays INTERNAL.
    val kind =
      when {
        server -> "SERVER"
        // The namespace match is case-sensitive.
        segment.path("namespace").asTextOrNull() in clientNamespaces -> "CLIENT"
        else -> "INTERNAL"
      }
    // Any of fault, error or throttle marks the span as failed.
    val hasError =
      listOf("fault", "error", "throttle").any { segment.path(it).asBoolean(false) }
    return ObservedSpan(
      traceId = traceId,
      spanId = spanId,
      parentId = parentId,
      service = service,
      operation = spanName(segment),
      kind = kind,
      status = if (hasError) "ERROR" else "UNSET",
      startNs = startNanos,
      endNs = end,
    )
  }

  // Names the span's operation. An aws subsegment without an http method is named
  // "<name>.<operation>"; everything else goes through formatOperation, which can use the http
  // method and route and collapses SQL spans.
  private fun spanName(node: JsonNode): String {
    val rawName = node.path("name").asTextOrNull().orEmpty()
    // Only an http subsegment carries a method; it is never sniffed off the name.
    val method = node.path("http").path("request").path("method").asTextOrNull()?.uppercase()
    val operation = node.path("aws").path("operation").asTextOrNull()
    if (method == null && node.path("namespace").asTextOrNull() == "aws" && operation != null) {
      // If sanitizing leaves nothing, naming falls through to formatOperation.
      val kept = OtlpSpanMapper.sanitizeOrDefault("$rawName.$operation", "")
      if (kept.isNotEmpty()) return kept
    }
    // The metadata route wins over either annotation.
    val route =
      node.path("metadata").path("default").path("http.route").asTextOrNull()
        ?: node.path("annotations").path("http_route").asTextOrNull()
        ?: node.path("annotations").path("http.route").asTextOrNull()
    return OtlpSpanMapper.formatOperation(
      operation = rawName,
      attribute = { attr -> resolveHttpAttribute(method, route, attr) },
      isDb = node["sql"] != null,
    )
  }

  // The segment's service: its sanitized name, else its sanitized origin, else "unknown".
  private fun segmentName(segment: JsonNode): String =
    OtlpSpanMapper.sanitizeOrDefault(segment.path("name").asTextOrNull().orEmpty(), "").ifEmpty {
      OtlpSpanMapper.sanitizeOrDefault(segment.path("origin").asTextOrNull().orEmpty(), "unknown")
    }

  // X-Ray epoch seconds to epoch nanoseconds; null when missing, non-positive or out of range.
  private fun toEpochNanos(node: JsonNode?): Long? {
    if (node == null || !node.isNumber) return null
    val seconds = node.decimalValue() ?: return null
    // The bound keeps the result within Long: 9223372036 s becomes 9223372036000000000 ns, which
    // is below Long.MAX_VALUE.
    if (seconds.signum() <= 0 || seconds > maxEpochSeconds) return null
    // HALF_UP rounding, for example 1.0000000005 s becomes 1000000001 ns.
    return seconds.movePointRight(9).setScale(0, RoundingMode.HALF_UP).toLong()
  }

  // The segment itself plus every nested subsegment.
  private fun countSegments(segment: JsonNode): Int =
    1 + segment.path("subsegments").fold(0) { total, child -> total + countSegments(child) }

  private fun collectSpanIds(segment: JsonNode, visit: (String) -> Unit) {
    // Ids are lowercased to match the lowercased parent ids looked up later. Ids are not validated
    // here.
    segment.path("id").asTextOrNull()?.lowercase()?.let { visit(it) }
    segment.path("subsegments").forEach { child -> collectSpanIds(child, visit) }
  }

  private fun resolveHttpAttribute(method: String?, route: String?, attr: String): String? =
    when (attr) {
      "http.request.method" -> method
      "http.route" -> route
      // Anything else, url.path included, resolves to nothing.
      else -> null
    }

  /**
   * `rejected` counts segments, not spans. `services` holds raw top-level names in first-seen
   * order.
   */
  data class Trace(
    val spans: List<ObservedSpan>,
    val rejected: Int,
    val complete: Boolean,
    val services: Set<String>,
  )
}
