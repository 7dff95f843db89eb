package app.observe;

import com.altatix.observability.SpanBatch;

import kotlin.coroutines.Continuation;

/** Receives span batches. */
public interface SpanSink {
    /**
     * Ingests one {@link SpanBatch} for {@code sourceRef} and completes with its count of rejected spans.
     */
    Object ingest(String sourceRef, SpanBatch spans, Continuation<? super Integer> $completion);
}
