package app.observe

import com.altatix.observability.ObservedSpan
import com.altatix.observability.SpanBatch
import com.google.protobuf.ByteString
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.trace.v1.Span
import java.util.HexFormat

/**
 * Maps OTLP trace exports to observed spans. Only ids, the service, a
 * sanitized operation name, kind, status and times are carried; attributes
 * serve only to name the operation. Spans with malformed ids, a parent equal
 * to themselves, no start time or an end before their start are dropped and
 * counted, never coerced.
 */
internal object OtlpSpanMapper {
  /** A name we will carry: plain and short. */
  private val namePattern = Regex("""[A-Za-z][A-Za-z0-9_.:/-]{0,119}""")

  /** A route template we will carry: a path, not a URL, not a query. */
  private val routePattern = Regex("""/[A-Za-z0-9_{}/.:-]{0,100}""")

  /** The HTTP methods kept as given; any other method becomes "HTTP". */
  private val httpMethods = setOf(
    "GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS", "CONNECT", "TRACE",
  )

  /**
   * Shapes that suggest a name is really a secret, refused even when the
   * character class would admit them.
   */
  private val sensitivePattern = Regex(
    """(?i)(bearer |password|secret|token[ :=]|AKIA[A-Z0-9]{16}|ASIA[A-Z0-9]{16})""",
  )

  /**
   * [value] when it is safe to carry, [fallback] otherwise. Unsafe text is
   * replaced whole, not redacted.
   */
  fun sanitizeOrDefault(value: String, fallback: String): String =
    if (namePattern.matches(value) && !sensitivePattern.containsMatchIn(value)) value else fallback

  /**
   * Maps one export. Past 4000 spans the whole request is refused rather
   * than truncated.
   */
  fun toSpanBatch(request: ExportTraceServiceRequest): SpanBatch {
    val spans = mutableListOf<ObservedSpan>()
    var rejected = 0
    for (resourceSpans in request.resourceSpansList) {
      // A missing service.name yields an empty string, which fails the name pattern and becomes
      // "unknown".
      val service = sanitizeOrDefault(
        resourceSpans.resource.attributesList
          .firstOrNull { it.key == "service.name" }?.value?.stringValue.orEmpty(),
        "unknown",
      )
      for (scopeSpans in resourceSpans.scopeSpansList) {
        for (span in scopeSpans.spansList) {
          // Rejected spans count toward the limit too, and the check runs before each span across
          // all resources, so the 4001st span of any kind refuses the request.
          if (spans.size + rejected >= 4000) {
            throw CaptureException(413, "A batch may contain at most 4000 spans.")
          }
          val traceId = span.traceId.hexIdOrNull(16)
          val spanId = span.spanId.hexIdOrNull(8)
          val parentId = span.parentSpanId.hexIdOrNull(8)
          // An empty parent id marks a root span; a non-empty one that fails to parse rejects the
          // span rather than making it a root.
          val parentOk = span.parentSpanId.isEmpty || parentId != null
          // An end equal to the start is kept: zero duration is allowed.
          if (
            traceId == null ||
              spanId == null ||
              !parentOk ||
              spanId == parentId ||
              span.startTimeUnixNano <= 0 ||
              span.endTimeUnixNano < span.startTimeUnixNano
          ) {
            rejected++
            continue
          }
          spans.add(
            ObservedSpan(
              traceId,
              spanId,
              parentId,
              service,
              operationName(span),
              span.kind.name.removePrefix("SPAN_KIND_"),
              span.status.code.name.removePrefix("STATUS_CODE_"),
              span.startTimeUnixNano,
              span.endTimeUnixNano,
            ),
          )
        }
      }
    }
    return SpanBatch(spans, rejected)
  }

  /**
   * The operation name: "{method} {route}" for HTTP spans, the method alone
   * when no safe route is known, the database operation for database spans,
   * else the span name if it is safe, else a fixed label.
   */
  private fun operationName(span: Span): String =
    formatOperation(span.name, { span.attributeValue(it) }, span.attributesList.any { it.key.startsWith("db.") })

  /** [operationName]'s rule, apart from the protobuf. */
  fun formatOperation(operation: String, attribute: (String) -> String?, isDb: Boolean): String {
    // The newer http.request.method wins over http.method; with neither, a span named "GET /users"
    // still counts as HTTP by its first word.
    val method = attribute("http.request.method") ?: attribute("http.method")
      ?: operation.substringBefore(' ').takeIf { it in httpMethods }
    if (method != null) {
      // An attribute method outside the list, such as PROPFIND, is carried as "HTTP".
      val verb = if (method in httpMethods) method else "HTTP"
      val route = attribute("http.route")?.takeIf { routePattern.matches(it) && !sensitivePattern.containsMatchIn(it) }
      return if (route != null) "$verb $route" else verb
    }
    if (isDb) return sanitizeOrDefault(attribute("db.operation.name").orEmpty(), "database operation")
    return sanitizeOrDefault(operation, "unnamed operation")
  }

  /** Hex of an id of [size] bytes, or null when the length is wrong or every byte is zero. */
  private fun ByteString.hexIdOrNull(size: Int): String? =
    if (size() == size && any { it.toInt() != 0 }) {
      // An 8-byte id gives 16 lowercase hex digits, a 16-byte id 32.
      HexFormat.of().formatHex(toByteArray())
    } else {
      null
    }

  private fun Span.attributeValue(key: String): String? =
    attributesList.firstOrNull { it.key == key }?.value?.stringValue
}
