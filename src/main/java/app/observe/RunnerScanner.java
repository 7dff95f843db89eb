package app.observe;

import com.altatix.observability.chat.ObserveRunner;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

/** Finds observability runners. */
public interface RunnerScanner {
    /**
     * Scans {@code root} for runners, completing with one {@link ObserveRunner} per runner found.
     */
    Object findRunners(Path root, Continuation<? super List<ObserveRunner>> $completion);
}
