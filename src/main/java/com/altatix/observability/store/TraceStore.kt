/*
 * Stores observability captures and their spans in a SQLite database, and answers queries over
 * them: capture lists, paged trace and span listings, timelines, trace points, and per-operation,
 * per-service and dependency statistics. Every public method except close runs inside one
 * database.read or database.write block. A capture starts in 'receiving' and moves to 'stopped' or
 * 'interrupted', and appendSpans accepts spans only while it is receiving, up to spanLimit spans
 * per capture. The paged listings share openCursor and Cursor: the first page fixes a snapshot at
 * the highest stored seq, and its tokens carry that snapshot so later pages ignore spans that
 * arrive afterwards.
 */
package com.altatix.observability.store

import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.DependencyEdge
import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.OperationSummary
import com.altatix.client.observability.ServiceSummary
import com.altatix.client.observability.SpanView
import com.altatix.client.observability.Timeline
import com.altatix.client.observability.TimelineBucket
import com.altatix.client.observability.TracePoint
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.TraceSummary
import com.altatix.observability.SpanBatch
import com.altatix.sqlite.SqliteDatabase
import app.observe.CaptureException
import app.observe.CaptureSourcesTable
import app.observe.CapturesTable
import app.observe.Percentiles
import app.observe.SpansTable
import common.bind
import common.connection
import common.query
import common.update
import java.nio.file.Path
import java.sql.Connection
import java.sql.ResultSet
import java.util.Base64

/**
 * spanLimit is the largest number of spans one capture may hold, enforced in appendSpans.
 */
class TraceStore(file: Path, private val spanLimit: Int = 10_000) : AutoCloseable {
    /**
     * Position within one paged listing: scope names the query and its filters, snapshot is the
     * highest seq the listing may see, and last is the key of the previous page's final row, empty
     * on the first page.
     */
    private data class Cursor(val scope: String, val snapshot: Long, val last: String) {
        /**
         * Queries fetch up to 101 rows, and the 101st only signals that another page exists. It is
         * dropped and the token points at the 100th row's key; 100 rows or fewer give no next
         * token.
         */
        fun <T> page(rows: List<T>, key: (T) -> String): ObservationPage<T> {
            if (rows.size <= 100) return ObservationPage(rows, null)
            val shown = rows.dropLast(1)
            return ObservationPage(shown, token(key(shown.last())))
        }
        /**
         * Joins the fields with '|' and encodes them as unpadded URL-safe Base64; openCursor
         * decodes and checks this form.
         */
        fun token(key: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("$scope|$snapshot|$key".toByteArray())
    }
    /**
     * One span's start, duration (end minus start) and error flag, the input to buildTimeline.
     */
    private data class Timed(val start: Long, val duration: Long, val error: Boolean)
    private val database = SqliteDatabase.open(
        file,
        SqliteDatabase.Schema(1, listOf(CapturesTable, CaptureSourcesTable, SpansTable), name = "observability"),
    )

    override fun close() = database.close()

    /**
     * Moves every capture still 'receiving' to 'interrupted', with the current time as ended_at,
     * and returns the number of rows changed; appendSpans then answers those captures with 410.
     */
    fun markInterruptedCaptures(): Int = database.write {
        connection().update(
            "UPDATE captures SET state='interrupted', ended_at=? WHERE state='receiving'",
            System.currentTimeMillis(),
        )
    }

    // Removes captures that ended more than a day ago.
    fun purgeExpiredCaptures(): Int = database.write {
        // Captures whose ended_at is NULL, which includes those still receiving, never match,
        // since a SQL comparison with NULL is not true.
        connection().update("DELETE FROM captures WHERE ended_at < ?", System.currentTimeMillis() - 86_400_000L)
    }

    fun listCaptures(): List<CaptureView> = database.read {
        // Source refs are read once and grouped by capture id, keeping source_ref order within
        // each list.
        val sources = connection().query("SELECT capture,source_ref FROM capture_sources ORDER BY source_ref") {
            it.getString(1) to it.getString(2)
        }.groupBy({ it.first }, { it.second })
        // Each capture's span count comes from a correlated subquery; captures are listed newest
        // first, with id breaking ties.
        connection().query(
            "SELECT c.*, (SELECT count(*) FROM spans WHERE capture=c.id) AS n\n      FROM captures c ORDER BY started_at DESC,id",
        ) {
            // ended_at goes through getObject so a capture that has not ended keeps null instead
            // of the 0 that getLong returns for SQL NULL.
            CaptureView(
                it.getString("id"),
                it.getString("source"),
                sources[it.getString("id")] ?: emptyList(),
                it.getLong("started_at"),
                it.getObject("ended_at")?.let { ended -> (ended as Number).toLong() },
                it.getString("state"),
                it.getInt("n"),
                it.getLong("rejected"),
                it.getString("target"),
            )
        }
    }

    /**
     * A null filter counts as length 0, so only overlong values fail, and both limits raise the
     * same 400 error.
     */
    private fun validateFilter(sourceRef: String?, service: String?) {
        if ((sourceRef?.length ?: 0) > 128 || (service?.length ?: 0) > 120) {
            throw CaptureException(400, "Invalid service filter.")
        }
    }

    /**
     * Throws 404 when no captures row has this id.
     */
    private fun Connection.requireCapture(id: String) {
        if (query(
                "SELECT 1 FROM captures WHERE id=?",
                id,
            ) { true }.isEmpty()
        ) throw CaptureException(404, "Capture does not exist.")
    }

    fun listTraces(capture: String, query: TraceQuery): ObservationPage<TraceSummary> = database.read {
        validateFilter(query.sourceRef, query.service)
        // Null time filters are allowed; only negative values are rejected.
        if ((query.minDurationNs ?: 0L) < 0L || (query.fromNs ?: 0L) < 0L || (query.toNs ?: 0L) < 0L) {
            throw CaptureException(400, "Invalid time filter.")
        }
        // The scope records every filter, so a token can only continue the listing that made it.
        // Each text filter carries its length first, which keeps null, empty and slash-containing
        // values apart: service "ab" writes "2:ab", an empty service writes "0:", and null writes
        // "null:".
        val scope = "$capture/traces/${query.sourceRef?.length}:${query.sourceRef.orEmpty()}/" +
            "${query.service?.length}:${query.service.orEmpty()}/${query.fromNs}/${query.toNs}/" +
            "${query.minDurationNs}/${query.errors}"
        // Checks that the capture exists, then either fixes a new snapshot or restores the one in
        // query.after.
        val position = connection().openCursor(capture, scope, query.after)
        // The page CTE groups the capture's spans up to the snapshot by trace, taking ids after
        // the previous page's last. HAVING max(...) keeps a trace when any one of its spans
        // matches source and service, and the time filters use the whole trace: the earliest start
        // for fromNs (inclusive) and toNs (exclusive), and latest end minus earliest start for
        // minDurationNs. Each value is bound twice so "? IS NULL" can skip it. The roots CTE ranks
        // parentless spans by start_ns then span_id, and rank 1 is joined as the root.
        val rows = connection().query(
            "WITH page AS (\n          SELECT trace_id,min(start_ns) AS first,max(end_ns) AS last,count(*) AS n,sum(status='ERROR') AS errs,group_concat(DISTINCT service) AS names\n" +
                "          FROM spans WHERE capture=? AND seq<=? AND trace_id>? GROUP BY trace_id\n" +
                "          HAVING max((? IS NULL OR source_ref=?) AND (? IS NULL OR service=?))\n" +
                "            AND (? IS NULL OR min(start_ns)>=?) AND (? IS NULL OR min(start_ns)<?)\n" +
                "            AND (? IS NULL OR max(end_ns)-min(start_ns)>=?) AND (?=0 OR sum(status='ERROR')>0)\n" +
                "          ORDER BY trace_id LIMIT 101\n" +
                "        ), roots AS (SELECT trace_id,service,operation,\n" +
                "      row_number() OVER (PARTITION BY trace_id ORDER BY start_ns,span_id) AS k\n" +
                "      FROM spans WHERE capture=? AND seq<=? AND parent_id IS NULL AND trace_id IN (SELECT trace_id FROM page))" +
                " SELECT page.*,roots.service AS root_service,roots.operation AS root_operation\n" +
                "        FROM page LEFT JOIN roots ON roots.trace_id=page.trace_id AND roots.k=1 ORDER BY page.trace_id",
            capture, position.snapshot, position.last,
            query.sourceRef, query.sourceRef, query.service, query.service, query.fromNs, query.fromNs, query.toNs, query.toNs,
            query.minDurationNs, query.minDurationNs, query.errors, capture, position.snapshot,
        ) {
            // names comes from group_concat, which joins with commas, and is split and sorted
            // here. The span token is built in advance with scope capture/traceId, the same
            // snapshot and an empty last key, which is the form listSpans checks. The root fields
            // are null when the trace has no parentless span.
            TraceSummary(
                it.getString("trace_id"),
                it.getString("first"),
                it.getString("last"),
                it.getInt("n"),
                it.getInt("errs"),
                it.getString("names").split(',').sorted(),
                Cursor(capture + "/" + it.getString("trace_id"), position.snapshot, "").token(""),
                it.getString("root_service"),
                it.getString("root_operation"),
                (it.getLong("last") - it.getLong("first")).toString(),
            )
        }
        // Trace ids are the paging key because the query orders by trace_id and resumes after
        // position.last.
        position.page(rows) { it.traceId }
    }

    /**
     * Reads every stored span that matches the filters, with no snapshot, so repeated calls can
     * change while a capture receives.
     */
    fun buildTimeline(capture: String, sourceRef: String?, service: String?, buckets: Int): Timeline = database.read {
        validateFilter(sourceRef, service)
        // The bucket count is checked first, so a bad count is rejected even for an unknown
        // capture.
        if (buckets !in 10..240) throw CaptureException(400, "A timeline has 10 to 240 buckets.")
        connection().requireCapture(capture)
        // The where text is pasted into the SQL; both calls below pass fixed conditions.
        fun timed(where: String): List<Timed> {
            val traceLookup =
                connection().query("SELECT start_ns,end_ns,status='ERROR' FROM spans WHERE capture=?\n        AND (? IS NULL OR source_ref=?) AND (? IS NULL OR service=?) AND $where", capture, sourceRef, sourceRef, service, service) { Timed(it.getLong(1), it.getLong(2) - it.getLong(1), it.getBoolean(3)) }
            return traceLookup
        }
        val server = timed("kind='SERVER'")
        // SERVER spans are used when any exist; otherwise parentless root spans are used, and
        // basis records which set was chosen.
        val (basis, observations) = server.takeIf(List<Timed>::isNotEmpty)?.let { "server" to it } ?: ("root" to timed("parent_id IS NULL"))
        // With no matching spans, the timeline has zero start, end and size and no buckets.
        if (observations.isEmpty()) return@read Timeline("0", "0", "0", basis, emptyList())
        val start = observations.minOf(Timed::start)
        val end = observations.maxOf { it.start + it.duration }
        // Bucket width is the span of time divided by buckets, rounded up and at least 1: start 0,
        // end 1005 and 10 buckets give (1005+9)/10 = 101.
        val size = maxOf(1L, (end - start + buckets - 1) / buckets)
        // The index is clamped to the last bucket. With start 0, end 1000 and width 100, a
        // zero-length span starting at 1000 gives 1000/100 = 10, which becomes 9.
        val grouped = observations.groupBy { minOf((it.start - start) / size, buckets - 1L).toInt() }
        Timeline(start.toString(), end.toString(), size.toString(), basis, List(buckets) { index ->
            val values = grouped[index].orEmpty()
            val durations = values.map(Timed::duration).sorted()
            // Bucket index i starts at start + i*size; the p50, p95 and p99 durations come from
            // the bucket's sorted durations and can be null.
            TimelineBucket((start + index * size).toString(), values.size, values.count(Timed::error),
                Percentiles.percentile(durations, 50)?.toString(), Percentiles.percentile(durations, 95)?.toString(), Percentiles.percentile(durations, 99)?.toString())
        })
    }
    /**
     * Returns every matching trace in one list, without paging or snapshot, ordered by earliest
     * start then trace id. The Long.MAX_VALUE bound lifts the seq limit in the shared roots CTE,
     * and the source/service filter keeps a trace when any of its spans matches.
     */
    fun listTracePoints(capture: String, sourceRef: String?, service: String?): List<TracePoint> = database.read {
        validateFilter(sourceRef, service)
        connection().requireCapture(capture)
        connection().query(
            "WITH page AS (\n          SELECT trace_id,min(start_ns) AS first,max(end_ns) AS last,count(*) AS n,sum(status='ERROR') AS errs\n" +
                "          FROM spans WHERE capture=? GROUP BY trace_id HAVING max((? IS NULL OR source_ref=?) AND (? IS NULL OR service=?))\n" +
                "        ), roots AS (SELECT trace_id,service,operation,\n" +
                "      row_number() OVER (PARTITION BY trace_id ORDER BY start_ns,span_id) AS k\n" +
                "      FROM spans WHERE capture=? AND seq<=? AND parent_id IS NULL AND trace_id IN (SELECT trace_id FROM page))" +
                " SELECT page.*,roots.service AS root_service,roots.operation AS root_operation\n" +
                "        FROM page LEFT JOIN roots ON roots.trace_id=page.trace_id AND roots.k=1 ORDER BY page.first,page.trace_id",
            capture, sourceRef, sourceRef, service, service, capture, Long.MAX_VALUE,
        ) {
            TracePoint(
                it.getString("trace_id"), it.getString("first"),
                (it.getLong("last") - it.getLong("first")).toString(), it.getInt("n"), it.getInt("errs"),
                it.getString("root_service"), it.getString("root_operation"),
            )
        }
    }
    /**
     * Both filters are required here, unlike the other listings, and blank values give a 400.
     */
    fun listOperations(capture: String, sourceRef: String, service: String): List<OperationSummary> = database.read {
        validateFilter(sourceRef, service)
        if (sourceRef.isBlank() || service.isBlank()) throw CaptureException(400, "Choose a source and a service.")
        connection().requireCapture(capture)
        connection().query(
            "SELECT operation,kind,end_ns-start_ns,status='ERROR'" +
                " FROM spans WHERE capture=? AND source_ref=? AND service=?",
            capture,
            sourceRef,
            service,
        ) { Triple(it.getString(1) to it.getString(2), it.getLong(3), it.getBoolean(4)) }
            .groupBy { it.first }
            .map { (key, values) ->
                val durations = values.map { it.second }.sorted()
                // Each group is non-empty, so durations.last() always exists and is the longest
                // duration in the group. Results sort by span count descending, then operation and
                // kind.
                OperationSummary(
                    key.first,
                    key.second,
                    values.size,
                    values.count { it.third },
                    Percentiles.percentile(durations, 50)?.toString(),
                    Percentiles.percentile(durations, 95)?.toString(),
                    Percentiles.percentile(durations, 99)?.toString(),
                    durations.last().toString(),
                )
            }
            .sortedWith(compareByDescending<OperationSummary> { it.count }.thenBy { it.operation }.thenBy { it.kind })
    }

    /**
     * Joins each child span to its parent in the same trace and keeps only calls that cross a
     * source or service boundary. A span whose parent was not stored has no edge. Each edge counts
     * child spans, child errors and the p95 child duration, and edges sort by calls descending,
     * then by the four names.
     */
    fun listDependencies(capture: String): List<DependencyEdge> = database.read {
        connection().requireCapture(capture)
        connection().query(
            "SELECT p.source_ref,p.service,c.source_ref,c.service,c.end_ns-c.start_ns,c.status='ERROR'\n" +
                "        FROM spans c JOIN spans p ON p.capture=c.capture AND p.trace_id=c.trace_id AND p.span_id=c.parent_id\n" +
                "        WHERE c.capture=? AND (p.source_ref!=c.source_ref OR p.service!=c.service)",
            capture,
        ) { listOf(it.getString(1), it.getString(2), it.getString(3), it.getString(4)) to (it.getLong(5) to it.getBoolean(6)) }
            .groupBy({ it.first }, { it.second })
            .map { (key, stats) ->
                DependencyEdge(
                    key[0],
                    key[1],
                    key[2],
                    key[3],
                    stats.size,
                    stats.count { it.second },
                    Percentiles.percentile(stats.map { it.first }.sorted(), 95)?.toString(),
                )
            }
            .sortedWith(compareByDescending<DependencyEdge> { it.calls }.thenBy { it.fromSourceRef }.thenBy { it.fromService }.thenBy { it.toSourceRef }.thenBy { it.toService })
    }

    /**
     * The scope capture/traceId matches the token that listTraces builds for each trace, so a
     * listing can begin at that trace list's snapshot.
     */
    fun listSpans(capture: String, traceId: String, after: String?): ObservationPage<SpanView> = database.read {
        val position = connection().openCursor(capture, "$capture/$traceId", after)
        // parent_observed tells whether the parent span is stored within the same snapshot, spans
        // are paged by span_id, and LIMIT 101 feeds Cursor.page.
        val rows = connection().query(
            "SELECT s.*, EXISTS(SELECT 1 FROM spans p WHERE p.capture=s.capture AND p.trace_id=s.trace_id\n      AND p.span_id=s.parent_id AND p.seq<=?) AS parent_observed FROM spans s WHERE s.capture=? AND s.trace_id=? AND s.seq<=? AND s.span_id>? ORDER BY s.span_id LIMIT 101",
            position.snapshot, capture, traceId, position.snapshot, position.last,
        ) { readSpan(it) }
        // An empty first page means the trace has no spans in the snapshot; an empty later page is
        // returned without error.
        if (rows.isEmpty() && after == null) throw CaptureException(404, "Trace does not exist in this capture.")
        position.page(rows) { it.spanId }
    }

    /**
     * With a token, lookup is limited to that snapshot, so a span stored after it gives 404;
     * without one, the current highest seq is used.
     */
    fun getSpan(capture: String, traceId: String, spanId: String, after: String?): SpanView = database.read {
        val position = connection().openCursor(capture, "$capture/$traceId", after)
        connection().query(
            "SELECT s.*, EXISTS(SELECT 1 FROM spans p WHERE p.capture=s.capture AND p.trace_id=s.trace_id\n      AND p.span_id=s.parent_id AND p.seq<=?) AS parent_observed FROM spans s WHERE s.capture=? AND s.trace_id=? AND s.seq<=? AND s.span_id=?",
            position.snapshot, capture, traceId, position.snapshot, spanId,
        ) { readSpan(it) }.singleOrNull() ?: throw CaptureException(404, "Span was not observed in this trace snapshot.")
    }

    /**
     * The limit of 12 counts captures in every state, so stopped or interrupted ones must be
     * deleted before another can start.
     */
    fun startCapture(id: String, source: String, refs: List<String>, target: String?) = database.write {
        val count = connection().query("SELECT count(*) FROM captures") { it.getInt(1) }.single()
        if (count >= 12) throw CaptureException(409, "This workspace has 12 captures. Remove a stopped capture before starting another.")
        connection().update(
            "INSERT INTO captures(id,source,started_at,state,target) VALUES(?, ?, ?, 'receiving', ?)",
            id, source, System.currentTimeMillis(), target,
        )
        // Each source ref gets its own capture_sources row, in the order of refs.
        refs.forEach { connection().update("INSERT INTO capture_sources VALUES(?,?)", id, it) }
    }
    /**
     * Returns how many spans this call rejected, including the batch's own rejected count.
     */
    fun appendSpans(capture: String, sourceRef: String, batch: SpanBatch): Int = database.write {
        if (connection().query("SELECT 1 FROM captures WHERE id=? AND state='receiving'", capture) { true }.isEmpty()) {
            throw CaptureException(410, "Capture has ended.")
        }
        // remaining is the room left under spanLimit. With a limit of 10000, 9999 stored and three
        // new spans, the first is inserted and remaining drops to 0, then the other two are
        // rejected.
        var remaining = spanLimit - connection().query("SELECT count(*) FROM spans WHERE capture=?", capture) { it.getInt(1) }.single()
        // Spans the batch already rejected are counted together with those refused here.
        var rejected = batch.rejected
        connection().prepareStatement(
            "INSERT INTO spans(capture,source_ref,trace_id,span_id,parent_id,service,operation,kind,status,start_ns,end_ns)\n      VALUES(?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(capture,trace_id,span_id) DO NOTHING",
        ).use { insert ->
            batch.spans.forEach { span ->
                // Once the limit is reached, only spans not stored yet count as rejected.
                if (remaining == 0) {
                    // A span already stored is not counted as rejected.
                    if (connection().query(
                            "SELECT 1 FROM spans WHERE capture=? AND trace_id=? AND span_id=?",
                            capture,
                            span.traceId,
                            span.spanId,
                        ) { true }.isEmpty()
                    ) rejected++
                } else remaining -= insert.bind(
                    capture, sourceRef, span.traceId, span.spanId, span.parentId, span.service,
                    span.operation, span.kind, span.status, span.startNs, span.endNs,
                ).executeUpdate()
            }
        }
        // Adds to the capture's running rejected total only when something was rejected.
        if (rejected > 0) connection().update("UPDATE captures SET rejected=rejected+? WHERE id=?", rejected, capture)
        rejected
    }
    /**
     * Removes a capture only while it is receiving; otherwise it changes nothing and returns 0.
     */
    fun discardCapture(id: String): Int = database.write {
        connection().update(
            "DELETE FROM captures WHERE id=? AND state='receiving'",
            id,
        )
    }
    /**
     * Returns 0 when the capture is missing or no longer receiving, so an ended capture keeps its
     * state and ended_at.
     */
    fun stopCapture(id: String): Int = database.write {
        connection().update(
            "UPDATE captures SET state='stopped', ended_at=? WHERE id=? AND state='receiving'",
            System.currentTimeMillis(), id,
        )
    }
    /**
     * Only captures that have ended can be deleted here; receiving ones go through discardCapture.
     */
    fun deleteCapture(id: String): Int = database.write {
        connection().update(
            "DELETE FROM captures WHERE id=? AND state!='receiving'",
            id,
        )
    }

    /**
     * Groups spans by source ref and service and pages the groups.
     */
    fun listServices(capture: String, after: String?): ObservationPage<ServiceSummary> = database.read {
        val position = connection().openCursor(capture, "$capture/services", after)
        // The paging key is the group's lowest seq written as 16 lowercase hex digits, so text
        // order follows numeric order for non-negative seq and the key passes the hexId check in
        // openCursor. The p95 server duration is the row of rank ceil(0.95*total), written as
        // (95*total+99)/100: 20 spans give rank 19. Services with fewer than 20 SERVER spans get a
        // null duration through the LEFT JOIN.
        val grouped = position.page(
            connection().query(
                "WITH observed AS (\n          SELECT * FROM spans WHERE capture=? AND seq<=?\n" +
                    "        ), servers AS (\n          SELECT source_ref,service,end_ns-start_ns AS duration,\n" +
                    "            row_number() OVER (PARTITION BY source_ref,service ORDER BY end_ns-start_ns) AS rank,\n" +
                    "            count(*) OVER (PARTITION BY source_ref,service) AS total FROM observed WHERE kind='SERVER'\n" +
                    "        ), groups AS (\n          SELECT source_ref,service,printf('%016x',min(seq)) AS key,count(*) AS spans,\n" +
                    "            sum(kind='SERVER') AS requests,sum(kind='SERVER' AND status='ERROR') AS errors\n" +
                    "          FROM observed GROUP BY source_ref,service\n" +
                    "        ) SELECT g.*,s.duration FROM groups g LEFT JOIN servers s ON s.source_ref=g.source_ref AND s.service=g.service\n" +
                    "            AND s.total>=20 AND s.rank=(95*s.total+99)/100 WHERE g.key>? ORDER BY g.key LIMIT 101",
                capture,
                position.snapshot,
                position.last,
            ) {
                it.getString("key") to ServiceSummary(
                    it.getString("source_ref"),
                    it.getString("service"),
                    it.getInt("spans"),
                    it.getInt("requests"),
                    it.getInt("errors"),
                    it.getString("duration"),
                )
            },
        ) { it.first }
        // The key was needed only for paging and is dropped from the returned items.
        ObservationPage(grouped.items.map { it.second }, grouped.next)
    }

    // Continuation tokens carry "scope|snapshot|last key" in URL-safe Base64.
    private fun Connection.openCursor(capture: String, scope: String, token: String?): Cursor {
        // The capture check comes first, so an unknown capture gives 404 before any token is
        // examined.
        requireCapture(capture)
        // Without a token the snapshot is the capture's highest seq, or 0 when no spans are
        // stored.
        if (token == null) {
            return Cursor(
                scope,
                query(
                    "SELECT coalesce(max(seq),0) FROM spans WHERE capture=?",
                    capture,
                ) { it.getLong(1) }.single(),
                "",
            )
        }
        // Tokens of 2048 characters or more are refused unread, and any decoding failure becomes
        // null and then a 400.
        val parts = if (token.length < 2048) {
            runCatching { Base64.getUrlDecoder().decode(token).decodeToString().split('|') }.getOrNull()
        } else null
        val snapshot = parts?.getOrNull(1)?.toLongOrNull()
        // A token is accepted only with exactly three parts, a scope equal to this listing's, a
        // non-negative snapshot, and a last key that is empty or matches hexId.
        if (parts != null && parts.size == 3 && parts[0] == scope && snapshot != null && snapshot >= 0L &&
            (parts[2].isEmpty() || hexId.matches(parts[2]))
        ) {
            return Cursor(scope, snapshot, parts[2])
        }
        throw CaptureException(400, "Invalid continuation for this query.")
    }

    /**
     * parentObserved is null for spans without a parent id, and otherwise comes from the
     * parent_observed column of the query.
     */
    private fun readSpan(row: ResultSet): SpanView = SpanView(
        row.getString("trace_id"), row.getString("span_id"), row.getString("parent_id"),
        row.getString("source_ref"), row.getString("service"), row.getString("operation"),
        row.getString("kind"), row.getString("status"), row.getString("start_ns"),
        row.getString("end_ns"),
        row.getString("parent_id")?.let { _ -> row.getBoolean("parent_observed") },
    )

    private companion object {
        // Matches exactly 16 or 32 lowercase hex digits; uppercase is refused.
        private val hexId = Regex("(?:[0-9a-f]{16}|[0-9a-f]{32})")
    }
}
