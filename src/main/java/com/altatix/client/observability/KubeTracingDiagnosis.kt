package com.altatix.client.observability

/** Why a cluster sends no traces: its Instrumentations, workload counts and one workload's state. */
data class KubeTracingDiagnosis(
    val instrumentations: List<Instrumentation>,
    val workloads: Int,
    val annotated: Int,
    val injectedPods: Int,
    val otelEnv: Int,
    val target: Target? = null,
) {
    /** An OpenTelemetry Operator Instrumentation. */
    data class Instrumentation(val namespace: String, val name: String, val endpoint: String?, val languages: List<String>)

    /** The workload asked about. */
    data class Target(
        val kind: String,
        val namespace: String,
        val name: String,
        val annotated: Boolean,
        val injected: Boolean,
        val otelEnv: Boolean,
        val language: String?,
    )
}
