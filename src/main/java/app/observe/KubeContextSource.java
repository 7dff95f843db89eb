package app.observe;

import com.altatix.client.response.kube.KubeContextResponse;

import java.util.List;

import kotlin.coroutines.Continuation;

/** Lists Kubernetes contexts. */
public interface KubeContextSource {
    /** Lists the available kube contexts. */
    Object listKubeContexts(Continuation<? super List<KubeContextResponse>> $completion);

    /** Returns a description for a failure. */
    String describeError(Exception error);
}
