package app.observe

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

/** Which observe sources a capture drew from. */
internal object CaptureSourcesTable : Table("capture_sources") {
  /**
   * A capture drawing from several sources takes one row per ref.
   */
  private val capture = text("capture").references(CapturesTable.id, onDelete = ReferenceOption.CASCADE)
  private val sourceRef = text("source_ref")
}
