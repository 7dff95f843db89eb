package app.observe;

import kotlin.coroutines.Continuation;

/** An open connection to one trace backend's HTTP API. */
public interface TraceBackendConnection extends AutoCloseable {
    /**
     * GETs {@code path} with the given Accept type and completes with the body's bytes.
     */
    Object fetchBytes(String path, String accept, Continuation<? super byte[]> $completion);
}
