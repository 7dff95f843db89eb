package com.altatix.client.observability

/** Starts a capture of saved runners. */
data class StartRunnerCapture(val id: String, val runnerIds: List<String>, val instrument: Boolean = false)
