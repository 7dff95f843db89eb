/*
 * Carries one trace's id and raw segment JSON strings for XRayDecoder.decodeTrace to parse.
 */
package com.altatix.observability.xray

/**
 * The id is the fallback trace id for segments without a readable trace_id.
 */
internal data class XRayDocument(val id: String, val segments: List<String>)
