package app.observe

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Values computed in [scope] and kept under their key for the policy's time to live; callers
 * asking for a key being computed share that computation. A failed computation is not kept.
 */
class KeyedCache<K, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    clock: (() -> Long)?,
) {
    private class Entry<V>(val value: Deferred<V>, val at: Long)

    private val clock = clock ?: System::currentTimeMillis
    private val entries = LinkedHashMap<K, Entry<V>>()

    suspend fun get(key: K, compute: suspend () -> V): V {
        val entry = synchronized(entries) {
            val now = clock()
            entries[key]?.takeIf { now - it.at < policy.ttl.toMillis() }
                ?: Entry(scope.async { compute() }, now).also {
                    entries[key] = it
                    // The oldest entries go first once there are more than maxSize.
                    while (entries.size > policy.maxSize) entries.remove(entries.keys.first())
                }
        }
        try {
            return entry.value.await()
        } catch (e: Exception) {
            synchronized(entries) { if (entries[key] === entry) entries.remove(key) }
            throw e
        }
    }

    fun remove(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    override fun toString(): String =
        synchronized(entries) { "${entries.size} of ${policy.maxSize} entries kept ${policy.ttl.seconds} s: ${entries.keys}" }
}
