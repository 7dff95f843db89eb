package app.observe

/** Percentiles over sorted values. */
internal object Percentiles {
  /**
   * Nearest-rank on sorted [values]: the smallest one at least [p] percent
   * of the values are at or below. Null when there are no values.
   */
  fun percentile(values: List<Long>, p: Int): Long? {
    if (values.isEmpty()) return null
    // Ceiling of p times n over 100: p=90 over 10 values gives rank 9, and p=0 gives 0, clamped to
    // the first value.
    val rank = ((p.toLong() * values.size + 99) / 100).toInt()
    return values[rank.coerceIn(1, values.size) - 1]
  }
}
