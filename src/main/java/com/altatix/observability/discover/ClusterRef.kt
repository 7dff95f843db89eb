package com.altatix.observability.discover

/** One kube context, with an optional profile. */
data class ClusterRef(val context: String, val profile: String? = null)
