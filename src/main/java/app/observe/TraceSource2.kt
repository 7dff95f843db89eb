package app.observe

/** Reaches AWS X-Ray; builds without it use [DEFAULT]. */
interface TraceSource2 {
    suspend fun fetchSpans(traceId: String): XRayClient

    companion object {
        /** For builds that cannot reach AWS X-Ray: every call fails with 501. */
        val DEFAULT: TraceSource2 = object : TraceSource2 {
            // Always throws with status 501 and never returns a client.
            override suspend fun fetchSpans(traceId: String): XRayClient =
                throw CaptureException(501, "This build cannot reach AWS X-Ray.")
        }
    }
}
