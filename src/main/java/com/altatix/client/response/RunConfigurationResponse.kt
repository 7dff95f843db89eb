package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** A saved runner: its id, the workspace root it belongs to and its definition. */
data class RunConfigurationResponse(val id: String, val root: String, val definition: RunConfigurationRequest)
