package com.altatix.notification

/** A piece of background work the person is told about: its kind, title and what it is for. */
data class Work(val kind: String, val title: String, val description: String)
