package app.observe;

import com.altatix.observability.SpanBatch;

import kotlin.coroutines.Continuation;

/** Receives span batches. */
public interface SpanSink {
    /**
     * Ingests one {@link SpanBatch} for {@code runId} and completes with a span count.
     */
    Object ingest(String runId, SpanBatch spans, Continuation<? super Integer> $completion);
}
