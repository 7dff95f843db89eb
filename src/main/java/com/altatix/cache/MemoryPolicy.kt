package com.altatix.cache

import java.time.Duration

/** How many entries an in-memory cache keeps, and for how long. */
data class MemoryPolicy(val maxSize: Int, val ttl: Duration)
