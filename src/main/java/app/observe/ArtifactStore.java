package app.observe;

import kotlin.coroutines.Continuation;

/** Fetches raw artifact bytes. */
public interface ArtifactStore extends AutoCloseable {
    /**
     * Fetches {@code path} scoped to {@code serviceId} and completes with its bytes.
     */
    Object fetchBytes(String serviceId, String path, Continuation<? super byte[]> $completion);
}
