package com.altatix.client.observability

/** One page of a listing and the token of the next page, if any. */
data class ObservationPage<T>(val items: List<T>, val next: String?)
