package app.observe;

import java.util.List;

import kotlin.coroutines.Continuation;

/** A source of spans that can feed a {@link SpanSink}. */
public interface TraceSource {
    /** Returns the kind of this source. */
    String getKind();

    /**
     * Attaches {@code sink} to this source.
     *
     * <p>Closing the returned {@link AutoCloseable} releases what the source opened for it.
     */
    Object openSink(SpanSink sink, Continuation<? super AutoCloseable> $completion);

    /** Returns the references this source was configured with. */
    List<String> getSourceRefs();
}
