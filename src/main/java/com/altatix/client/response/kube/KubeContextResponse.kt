package com.altatix.client.response.kube

/** A kubeconfig context, with its namespace and the AWS profile suggested for it. */
data class KubeContextResponse(
    val name: String,
    val current: Boolean,
    val namespace: String? = null,
    val suggestedProfile: String? = null,
)
