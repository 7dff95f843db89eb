package com.altatix.observability

import app.observe.CaptureException
import app.observe.CaptureGuard
import app.observe.SpanSink
import com.altatix.client.observability.CaptureView
import com.altatix.notification.Work
import com.altatix.observability.DefaultObservability.Capture
import com.altatix.observability.DefaultObservability.Folder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

private suspend fun CaptureStart.run(folder: Folder): CaptureView {
    val source = selector(folder)
    // The round trip accepts only canonical lowercase UUID text, so an uppercase ID is rejected.
    val valid = runCatching { UUID.fromString(captureId).toString() }.getOrNull() == captureId && source.sourceRefs.size in 1..32 &&
        source.sourceRefs.distinct().size == source.sourceRefs.size && source.sourceRefs.all { it.isNotBlank() && it.length <= 128 }
    if (!valid) throw CaptureException(400, "Supply a capture UUID and 1–32 distinct source references.")
    captureViews(folder).firstOrNull { it.id == captureId }?.let {
        // A repeated start with the same kind and references, in any order, returns the existing
        // capture.
        if (it.source == source.kind && it.sourceRefs == source.sourceRefs.sorted()) return it
        throw CaptureException(409, "This capture ID already belongs to another selection.")
    }
    if (capture != null) throw CaptureException(409, "Stop the active capture first.")
    val work = notifier.begin(Work("trace-capture", "Trace capture", description))
    val guard = CaptureGuard(source.sourceRefs.toSet(), object : SpanSink {
        // Blocking store writes run on the IO pool and are interrupted if the caller is cancelled.
        override suspend fun ingest(source: String, batch: SpanBatch): Int = runInterruptible(Dispatchers.IO) {
            // Spans arriving after the workspace root changes are refused instead of being written
            // to the old store.
            if (currentRoot() != folder.root) throw CaptureException(410, "Workspace closed.")
            folder.store.ingest(captureId, source, batch).also { folder.changed() }
        }
    })
    // Rollback deletes the stored selection only if saving it succeeded.
    var saved = false
    try {
        folder.store.saveSelection(captureId, source.kind, source.sourceRefs, sourceKind)
        saved = true
        val closeable = source.openSink(guard)
        capture = Capture(captureId, folder.root, closeable, guard, work, launches?.instrument ?: false, launches?.instrumented)
        folder.changed()
    } catch (e: Throwable) {
        // Roll back the partially started capture even if the caller was cancelled.
        withContext(NonCancellable) {
            guard.endCapture()
            work.fail("Could not start trace capture.")
            if (saved) folder.store.deleteCapture(captureId)
        }
        throw e
    }
    return captureViews(folder).first { it.id == captureId }
}
