package com.altatix.observability.kube

/** The namespace and pod to limit reads to. Null fields, or absent attributes, match all. */
data class KubeScope(val namespace: String?, val pod: String?) {
    /**
     * A span lacking either attribute is admitted. Only a present value that differs from a
     * non-null field rejects it.
     */
    fun admits(attribute: (String) -> String?): Boolean {
        val ns = attribute("k8s.namespace.name")
        if (namespace != null && ns != null && ns != namespace) return false
        val podName = attribute("k8s.pod.name")
        return pod == null || podName == null || podName == pod
    }
}
