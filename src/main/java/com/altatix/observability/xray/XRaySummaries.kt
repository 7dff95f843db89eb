package com.altatix.observability.xray

/** One page of trace ids plus the cursor for the next page, if any. */
internal data class XRaySummaries(val ids: List<String>, val next: String?)
