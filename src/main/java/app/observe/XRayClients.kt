package app.observe

/** Reaches AWS X-Ray; builds without it use [DEFAULT]. */
interface XRayClients {
    suspend fun clientFor(connection: String): XRayClient

    companion object {
        /** For builds that cannot reach AWS X-Ray: every call fails with 501. */
        val DEFAULT: XRayClients = object : XRayClients {
            // Always throws with status 501 and never returns a client.
            override suspend fun clientFor(connection: String): XRayClient =
                throw CaptureException(501, "This build cannot reach AWS X-Ray.")
        }
    }
}
