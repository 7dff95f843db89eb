/*
 * Declares the X-Ray calls a client makes per region: summaries over a millisecond window with a
 * filter and page token, documents for chosen trace ids, and services; as an AutoCloseable,
 * callers close it when done.
 */
package app.observe;

import com.altatix.client.observability.XRayService;
import com.altatix.observability.xray.XRayDocument;
import com.altatix.observability.xray.XRaySummaries;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface XRayClient extends AutoCloseable {

    /**
     * fromMs and toMs bound the window in milliseconds, the same window listXRayServices takes.
     */
    Object summarize(String region, long fromMs, long toMs, String filter, String token, Continuation<? super XRaySummaries> $completion);

    /**
     * Completes with the documents read for the given trace ids in one region.
     */
    Object fetchDocuments(String region, List<String> traceIds, Continuation<? super List<XRayDocument>> $completion);

    /**
     * Takes the same millisecond window as summarize, but without filter or page token.
     */
    Object listXRayServices(String region, long fromMs, long toMs, Continuation<? super List<XRayService>> $completion);
}
