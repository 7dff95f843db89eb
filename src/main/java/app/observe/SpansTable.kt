/*
 * Declares the spans table, in which each row belongs to one capture through `capture`. Rows are
 * keyed by an auto-increment `seq`.
 */
package app.observe

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.Table

/** The spans table of a capture store. */
object SpansTable : Table("spans") {
    private val seq = long("seq").autoIncrement()

    /**
     * Deleting a capture row also deletes all of its spans.
     */
    private val capture = text("capture").references(CapturesTable.id, onDelete = ReferenceOption.CASCADE)

    private val sourceRef = text("source_ref")

    private val traceId = text("trace_id")

    private val spanId = text("span_id")

    private val parentId = text("parent_id").nullable()

    private val service = text("service")

    private val operation = text("operation")

    private val kind = text("kind")

    private val status = text("status")

    private val startNs = long("start_ns")

    private val endNs = long("end_ns")

    override val primaryKey = PrimaryKey(seq)

    // appendSpans names these columns in its ON CONFLICT clause.
    init {
        // A second row with the same capture, trace id and span id conflicts with the first
        // instead of being stored beside it.
        uniqueIndex(capture, traceId, spanId)
    }
}
