package app.observe

/**
 * A capture source for saved command runners: every ref must be one the
 * workspace lists, then a relay is started, and the returned handle stops it.
 */
internal class OtlpRunner(
  private val sourceRefs: List<String>,
  private val body: suspend () -> Set<String>,
) : TraceSource {
  override fun getKind(): String = "runner-otlp"

  override fun getSourceRefs(): List<String> = sourceRefs

  override suspend fun openSink(sink: SpanSink): AutoCloseable {
    // Every requested ref must appear in the workspace's list; one unknown ref refuses the whole
    // capture before any relay exists.
    if (!body().containsAll(sourceRefs)) {
      throw CaptureException(400, "Choose command runners saved in the open workspace.")
    }
    val relay = TraceRelay(sourceRefs, sink)
    try {
      relay.start()
    } catch (e: Throwable) {
      relay.close()
      throw e
    }
    return relay
  }
}
