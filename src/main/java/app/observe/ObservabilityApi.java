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
 * The observability operations a client can run against a device: discovery, captures, and
 * queries over the services, traces, spans, and signals it has observed.
 */
public interface ObservabilityApi {
    /**
     * Discover what {@code deviceId}'s device exposes.
     *
     * @param deviceId the device's id
     * @param refresh whether to refresh the discovery
     */
    Object discover(
            String deviceId,
            boolean refresh,
            Continuation<? super TraceDiscovery> $completion
    );

    /** Calls {@link #discover} with {@code refresh} defaulting to {@code false} when bit 2 of {@code mask} is set. */
    static Object discover$default(
            ObservabilityApi api,
            String deviceId,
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
        // never checked, so deviceId always passes through as given, null included. Any other bits
        // are ignored too, so a new parameter with a default needs its own check here.
        if ((mask & 2) != 0) {
            // The default has to match what callers expect when they omit refresh. Changing it
            // here changes every call made through this method, but not direct calls to discover.
            refresh = false;
        }
        // The call goes through the interface, so the implementation's discover runs with the
        // resolved arguments. The continuation and the result are passed along unchanged, so
        // suspension and completion behave exactly as a direct discover call would.
        return api.discover(deviceId, refresh, continuation);
    }

    /**
     * Stream capture ticks for {@code deviceId}.
     *
     * @param deviceId the device's id
     */
    Object streamCaptureTicks(
            String deviceId,
            Continuation<? super Flow<Long>> $completion
    );

    /**
     * Fetch the captures known for {@code deviceId}.
     *
     * @param deviceId the device's id
     */
    Object listCaptures(String deviceId, Continuation<? super List<CaptureView>> $completion);

    /**
     * Start a runner capture.
     *
     * @param deviceId the device's id
     * @param request the capture request
     */
    Object startRunnerCapture(
            String deviceId,
            StartRunnerCapture request,
            Continuation<? super CaptureView> $completion
    );

    /**
     * Fetch one capture.
     *
     * @param deviceId the device's id
     * @param captureId the capture to fetch
     */
    Object getCapture(
            String deviceId,
            String captureId,
            Continuation<? super CaptureView> $completion
    );

    /**
     * Delete a capture.
     *
     * @param deviceId the device's id
     * @param captureId the capture to delete
     */
    Object deleteCapture(
            String deviceId,
            String captureId,
            Continuation<? super Unit> $completion
    );

    /**
     * List services known to {@code deviceId} within a time window.
     *
     * @param deviceId the device's id
     * @param from lower bound of the window
     * @param to upper bound of the window
     */
    Object listServices(
            String deviceId,
            String from,
            String to,
            Continuation<? super ObservationPage<ServiceSummary>> $completion
    );

    /**
     * Search {@code deviceId}'s traces.
     *
     * @param deviceId the device's id
     * @param service the service to scope the search to
     * @param query the trace query
     */
    Object searchTraces(
            String deviceId,
            String service,
            TraceQuery query,
            Continuation<? super ObservationPage<TraceSummary>> $completion
    );

    /**
     * List spans.
     *
     * @param deviceId the device's id
     * @param service the service to scope to
     * @param traceId the trace to list
     * @param scope the store scope
     */
    Object listSpans(
            String deviceId,
            String service,
            String traceId,
            String scope,
            Continuation<? super ObservationPage<SpanView>> $completion
    );

    /**
     * Fetch a single span by trace and span id.
     *
     * @param deviceId the device's id
     * @param service the service to scope to
     * @param traceId trace id to fetch
     * @param spanId span id to fetch
     * @param scope the store scope
     */
    Object getSpan(
            String deviceId,
            String service,
            String traceId,
            String spanId,
            String scope,
            Continuation<? super SpanView> $completion
    );

    /**
     * Build the timeline for a trace.
     *
     * @param deviceId the device's id
     * @param service the service to scope to
     * @param traceId trace id to build
     * @param scope the store scope
     * @param limit max timeline points
     */
    Object buildTimeline(
            String deviceId,
            String service,
            String traceId,
            String scope,
            int limit,
            Continuation<? super Timeline> $completion
    );

    /**
     * List trace points.
     *
     * @param deviceId the device's id
     * @param traceId the trace to select by
     * @param tagsQuery the tags to select by
     * @param scope the store scope
     */
    Object listTracePoints(
            String deviceId,
            String traceId,
            String tagsQuery,
            String scope,
            Continuation<? super List<TracePoint>> $completion
    );

    /**
     * List operation summaries.
     *
     * @param deviceId the device's id
     * @param service the service to scope to
     * @param traceId the trace to scope to
     * @param scope the store scope
     */
    Object listOperations(
            String deviceId,
            String service,
            String traceId,
            String scope,
            Continuation<? super List<OperationSummary>> $completion
    );

    /**
     * List service dependency edges.
     *
     * @param deviceId the device's id
     * @param service the service to scope to
     */
    Object listDependencies(
            String deviceId,
            String service,
            Continuation<? super List<DependencyEdge>> $completion
    );

    /**
     * List kube trace backends.
     *
     * @param deviceId the device's id
     * @param clusterContext the cluster to inspect
     * @param namespaces the namespaces to inspect
     */
    Object listKubeBackends(
            String deviceId,
            String clusterContext,
            String namespaces,
            Continuation<? super List<KubeTraceBackend>> $completion
    );

    /**
     * Fetch trace ids from a kube trace backend.
     *
     * @param deviceId the device's id
     * @param namespace the namespace to query
     * @param clusterContext the cluster to query
     * @param backend the backend to read
     */
    Object fetchKubeTraceIds(
            String deviceId,
            String namespace,
            String clusterContext,
            KubeTraceBackend backend,
            Continuation<? super List<String>> $completion
    );

    /**
     * Start a kube trace capture.
     *
     * @param deviceId the device's id
     * @param request the capture request
     */
    Object startKubeCapture(
            String deviceId,
            StartKubeCapture request,
            Continuation<? super CaptureView> $completion
    );

    /**
     * Diagnose kube tracing.
     *
     * @param deviceId the device's id
     * @param namespace the namespace to inspect
     * @param clusterContext the cluster to inspect
     * @param service the service to scope to
     * @param traceId the trace to diagnose
     * @param scope the store scope
     */
    Object diagnoseKubeTracing(
            String deviceId,
            String namespace,
            String clusterContext,
            String service,
            String traceId,
            String scope,
            Continuation<? super KubeTracingDiagnosis> $completion
    );

    /**
     * List the instrumentations configured on the device.
     *
     * @param deviceId the device's id
     */
    Object listInstrumentations(String deviceId, Continuation<? super List<InstrumentationView>> $completion);

    /**
     * Fetch one instrumentation by name.
     *
     * @param deviceId the device's id
     * @param name instrumentation name to fetch
     */
    Object getInstrumentation(String deviceId, String name, Continuation<? super InstrumentationView> $completion);

    /**
     * List AWS X-Ray services.
     *
     * @param deviceId the device's id
     * @param region AWS region
     * @param account AWS account id
     */
    Object listXRayServices(
            String deviceId,
            String region,
            String account,
            Continuation<? super List<XRayService>> $completion
    );

    /**
     * Start an X-Ray capture.
     *
     * @param deviceId the device's id
     * @param request the capture request
     */
    Object startXRayCapture(
            String deviceId,
            StartXRayCapture request,
            Continuation<? super CaptureView> $completion
    );
}
