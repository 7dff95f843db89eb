package app.observe

import org.jetbrains.exposed.v1.core.Table

/**
 * One row per capture: its source, start and optional end time, state,
 * rejected span count and optional target.
 */
internal object CapturesTable : Table("captures") {
  internal val id = text("id")
  private val captureSource = text("source")
  private val startedAt = long("started_at")
  /**
   * An absent end time is null, not zero.
   */
  private val endedAt = long("ended_at").nullable()
  private val state = text("state")
  private val rejected = long("rejected").default(0)
  private val target = text("target").nullable()

  override val primaryKey = PrimaryKey(id)
}
