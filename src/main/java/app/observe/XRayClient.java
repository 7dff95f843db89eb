package app.observe;

import com.altatix.client.observability.XRayService;
import com.altatix.observability.xray.XRayDocument;
import com.altatix.observability.xray.XRaySummaries;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Being AutoCloseable, an instance can be closed with try-with-resources once no more calls are
 * made.
 */
public interface XRayClient extends AutoCloseable {

    Object summarize(String deviceId, long fromSecond, long toSecond, String cluster, String namespace, Continuation<? super XRaySummaries> $completion);

    Object fetchDocuments(String deviceId, List<String> traceIds, Continuation<? super List<XRayDocument>> $completion);

    /**
     * Takes the same second-based window as summarize, but without cluster or namespace.
     */
    Object listXRayServices(String deviceId, long fromSecond, long toSecond, Continuation<? super List<XRayService>> $completion);
}
