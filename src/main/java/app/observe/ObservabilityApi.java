package app.observe;

import com.altatix.client.observability.CaptureView;
import com.altatix.client.observability.DependencyEdge;
import com.altatix.client.observability.InstrumentationView;
import com.altatix.client.observability.KubeTraceBackend;
import com.altatix.client.observability.KubeTracingDiagnosis;
import com.altatix.client.observability.ObservationPage;
import com.altatix.client.observability.OperationSummary;
import com.altatix.client.observability.ServiceSummary;
import com.altatix.client.observability.SpanView;
import com.altatix.client.observability.StartKubeCapture;
import com.altatix.client.observability.StartRunnerCapture;
import com.altatix.client.observability.StartXRayCapture;
import com.altatix.client.observability.Timeline;
import com.altatix.client.observability.TraceDiscovery;
import com.altatix.client.observability.TracePoint;
import com.altatix.client.observability.TraceQuery;
import com.altatix.client.observability.TraceSummary;
import com.altatix.client.observability.XRayService;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * The observability operations a client can run against an open workspace: discovery, captures,
 * and queries over the services, traces, spans, and signals it has observed.
 */
public interface ObservabilityApi {
    /**
     * Discover what {@code root}'s workspace can capture.
     *
     * @param root the workspace root
     * @param refresh whether to refresh the discovery
     */
    Object discover(
            String root,
            boolean refresh,
            Continuation<? super TraceDiscovery> $completion
    );

    /** Calls {@link #discover} with {@code refresh} defaulting to {@code false} when bit 2 of {@code mask} is set. */
    static Object discover$default(
            ObservabilityApi api,
            String root,
            boolean refresh,
            Continuation continuation,
            int mask,
            Object handle
    ) {
        // A non-null handle means a super call with default arguments. That call is refused before
        // the mask is read, so no default is ever applied on this path.
        if (handle != null) {
            // This exception is the only result for that case, so callers that pass a handle never
            // reach discover.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: discover");
        }
        // Only the mask bit with value 2 is checked, and it stands for refresh. When it is set,
        // the refresh argument is ignored and replaced. For example, mask 2 or 3 gives refresh
        // false, while mask 0 or 1 keeps the refresh the caller passed. The bit with value 1 is
        // never checked, so root always passes through as given, null included. Any other bits
        // are ignored too, so a new parameter with a default needs its own check here.
        if ((mask & 2) != 0) {
            // The default has to match what callers expect when they omit refresh. Changing it
            // here changes every call made through this method, but not direct calls to discover.
            refresh = false;
        }
        // The call goes through the interface, so the implementation's discover runs with the
        // resolved arguments. The continuation and the result are passed along unchanged, so
        // suspension and completion behave exactly as a direct discover call would.
        return api.discover(root, refresh, continuation);
    }

    /**
     * Stream capture ticks for {@code root}.
     *
     * @param root the workspace root
     */
    Object streamCaptureTicks(
            String root,
            Continuation<? super Flow<Long>> $completion
    );

    /**
     * Fetch the captures known for {@code root}.
     *
     * @param root the workspace root
     */
    Object listCaptures(String root, Continuation<? super List<CaptureView>> $completion);

    /**
     * Start a runner capture.
     *
     * @param root the workspace root
     * @param request the capture request
     */
    Object startRunnerCapture(
            String root,
            StartRunnerCapture request,
            Continuation<? super CaptureView> $completion
    );

    /**
     * Fetch one capture.
     *
     * @param root the workspace root
     * @param captureId the capture to fetch
     */
    Object getCapture(
            String root,
            String captureId,
            Continuation<? super CaptureView> $completion
    );

    /**
     * Delete a capture.
     *
     * @param root the workspace root
     * @param captureId the capture to delete
     */
    Object deleteCapture(
            String root,
            String captureId,
            Continuation<? super Unit> $completion
    );

    /**
     * List the services of a capture, one page at a time.
     *
     * @param root the workspace root
     * @param captureId the capture to list
     * @param cursor where the page starts
     */
    Object listServices(
            String root,
            String captureId,
            String cursor,
            Continuation<? super ObservationPage<ServiceSummary>> $completion
    );

    /**
     * Search a capture's traces.
     *
     * @param root the workspace root
     * @param captureId the capture to search
     * @param query the trace query
     */
    Object searchTraces(
            String root,
            String captureId,
            TraceQuery query,
            Continuation<? super ObservationPage<TraceSummary>> $completion
    );

    /**
     * List spans.
     *
     * @param root the workspace root
     * @param captureId the capture to read
     * @param traceId the trace to list
     * @param cursor where the page starts
     */
    Object listSpans(
            String root,
            String captureId,
            String traceId,
            String cursor,
            Continuation<? super ObservationPage<SpanView>> $completion
    );

    /**
     * Fetch a single span by trace and span id.
     *
     * @param root the workspace root
     * @param captureId the capture to read
     * @param traceId trace id to fetch
     * @param spanId span id to fetch
     * @param revision the trace's spans cursor the span is read at
     */
    Object getSpan(
            String root,
            String captureId,
            String traceId,
            String spanId,
            String revision,
            Continuation<? super SpanView> $completion
    );

    /**
     * Build the timeline of a capture.
     *
     * @param root the workspace root
     * @param captureId the capture to read
     * @param sourceRef the source to scope to
     * @param service the service to scope to
     * @param buckets the number of timeline buckets
     */
    Object buildTimeline(
            String root,
            String captureId,
            String sourceRef,
            String service,
            int buckets,
            Continuation<? super Timeline> $completion
    );

    /**
     * List trace points.
     *
     * @param root the workspace root
     * @param captureId the capture to read
     * @param sourceRef the source to select by
     * @param service the service to select by
     */
    Object listTracePoints(
            String root,
            String captureId,
            String sourceRef,
            String service,
            Continuation<? super List<TracePoint>> $completion
    );

    /**
     * List operation summaries.
     *
     * @param root the workspace root
     * @param captureId the capture to read
     * @param sourceRef the source to scope to
     * @param service the service to scope to
     */
    Object listOperations(
            String root,
            String captureId,
            String sourceRef,
            String service,
            Continuation<? super List<OperationSummary>> $completion
    );

    /**
     * List service dependency edges.
     *
     * @param root the workspace root
     * @param captureId the capture to read
     */
    Object listDependencies(
            String root,
            String captureId,
            Continuation<? super List<DependencyEdge>> $completion
    );

    /**
     * List kube trace backends.
     *
     * @param root the workspace root
     * @param context the kubeconfig context to inspect
     * @param profile the access profile to use
     */
    Object listKubeBackends(
            String root,
            String context,
            String profile,
            Continuation<? super List<KubeTraceBackend>> $completion
    );

    /**
     * Fetch the service names a kube trace backend holds.
     *
     * @param root the workspace root
     * @param context the kubeconfig context to query
     * @param profile the access profile to use
     * @param backend the backend to read
     */
    Object fetchKubeTraceIds(
            String root,
            String context,
            String profile,
            KubeTraceBackend backend,
            Continuation<? super List<String>> $completion
    );

    /**
     * Start a kube trace capture.
     *
     * @param root the workspace root
     * @param request the capture request
     */
    Object startKubeCapture(
            String root,
            StartKubeCapture request,
            Continuation<? super CaptureView> $completion
    );

    /**
     * Diagnose kube tracing.
     *
     * @param root the workspace root
     * @param context the kubeconfig context to inspect
     * @param profile the access profile to use
     * @param namespace the namespace to inspect
     * @param workloadKind the kind of the workload to diagnose
     * @param workload the workload to diagnose
     */
    Object diagnoseKubeTracing(
            String root,
            String context,
            String profile,
            String namespace,
            String workloadKind,
            String workload,
            Continuation<? super KubeTracingDiagnosis> $completion
    );

    /**
     * List the instrumentations the workspace's runners can use.
     *
     * @param root the workspace root
     */
    Object listInstrumentations(String root, Continuation<? super List<InstrumentationView>> $completion);

    /**
     * Fetch one instrumentation by id.
     *
     * @param root the workspace root
     * @param id instrumentation id to fetch
     */
    Object getInstrumentation(String root, String id, Continuation<? super InstrumentationView> $completion);

    /**
     * List AWS X-Ray services.
     *
     * @param root the workspace root
     * @param connection AWS connection id
     * @param region AWS region
     */
    Object listXRayServices(
            String root,
            String connection,
            String region,
            Continuation<? super List<XRayService>> $completion
    );

    /**
     * Start an X-Ray capture.
     *
     * @param root the workspace root
     * @param request the capture request
     */
    Object startXRayCapture(
            String root,
            StartXRayCapture request,
            Continuation<? super CaptureView> $completion
    );
}
