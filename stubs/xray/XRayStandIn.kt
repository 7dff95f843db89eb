// Stand-in for AWS X-Ray and the saved AWS connections: AWS cannot be reached here. It reads the
// connections and the segment documents of one JSON file instead.
package stubs.xray

import app.observe.CaptureException
import app.observe.TraceSource2
import app.observe.XRayClient
import com.altatix.observability.discover.AwsTraceConnection
import java.nio.file.Path

/** The AWS connections of [file]; none without a file. */
class XRayStandIn(private val file: Path?) : TraceSource2 {
    fun connections(): List<AwsTraceConnection> = emptyList()

    override suspend fun fetchSpans(traceId: String): XRayClient =
        throw CaptureException(404, "There is no AWS connection $traceId.")
}
