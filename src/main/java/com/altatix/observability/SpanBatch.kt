package com.altatix.observability

/** A batch of spans plus how many spans were rejected. */
data class SpanBatch(val spans: List<ObservedSpan>, val rejected: Int)
