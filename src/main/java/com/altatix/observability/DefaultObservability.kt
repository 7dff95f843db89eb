/*
 * Serves the observability API for the open workspace: it keeps one trace database per workspace
 * open under a file lock, runs at most one trace capture at a time from a runner, Kubernetes or
 * X-Ray source, and answers queries against the stored spans. Every workspace call goes through
 * withFolder, which takes the mutex, checks that the caller's root is still the open workspace and
 * swaps the folder when it is not. Spans arrive through a CaptureGuard whose sink appends them to
 * the store and bumps the folder's revision flow, which streamCaptureTicks exposes to listeners.
 * Releasing a folder first nulls that flow, then stops any capture, then closes the store and
 * finally the lock.
 */
package com.altatix.observability

import com.altatix.client.observability.CaptureView
import com.altatix.client.observability.DependencyEdge
import com.altatix.client.observability.InstrumentationView
import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import com.altatix.client.observability.ObservationPage
import com.altatix.client.observability.OperationSummary
import com.altatix.client.observability.ServiceSummary
import com.altatix.client.observability.SpanView
import com.altatix.client.observability.StartKubeCapture
import com.altatix.client.observability.StartRunnerCapture
import com.altatix.client.observability.StartXRayCapture
import com.altatix.client.observability.Timeline
import com.altatix.client.observability.TraceDiscovery
import com.altatix.client.observability.TracePoint
import com.altatix.client.observability.TraceQuery
import com.altatix.client.observability.TraceSummary
import com.altatix.client.observability.XRayService
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentedRunner
import com.altatix.observability.kube.TraceBackendReader
import com.altatix.observability.store.TraceStore
import com.altatix.observability.xray.XRayTraceSource
import app.observe.CaptureException
import app.observe.CaptureGuard
import app.observe.CaptureWork
import app.observe.ContextProvider
import app.observe.DiagnosticsReport
import app.observe.DiscoveryService
import app.observe.Instrumentation
import app.observe.InstrumentRegistry
import app.observe.KubeTraceCapture
import app.observe.KubeTraceReader
import app.observe.ObservabilityApi
import app.observe.OtlpRunner
import app.observe.Problematic
import app.observe.LaunchOptions
import app.observe.TraceDiscoverer
import app.observe.SpanSink
import app.observe.TraceSource
import app.observe.XRayClients
import com.altatix.notification.Work
import java.util.UUID
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultObservability(
  private val currentRoot: () -> Path?,
  private val databaseFile: (Path) -> Path,
  private val eligibleRunners: suspend (Path) -> Set<String>,
  private val notifier: ContextProvider,
  private val tunnels: KubeTraceReader,
  private val configurations: suspend (Path) -> List<RunConfigurationResponse>,
  private val instrumenters: InstrumentRegistry,
  private val xray: XRayClients,
  directory: DiscoveryService,
) : ObservabilityApi {
  /**
   * Built once from the directory, tunnels and X-Ray clients; its cache is what addDiagnostics
   * reports.
   */
  private val traceDiscovery = TraceDiscoverer(directory, tunnels, xray)
  /**
   * Guards folder and every open, switch and release of it. Mutex is not reentrant, so code
   * running inside withFolder must never call withFolder again, which is why runCapture calls
   * listCaptureViews rather than listCaptures.
   */
  private val mutex = Mutex()
  /**
   * The open workspace, or null before the first call and after a release; read and written only
   * under the mutex.
   */
  private var folder: Folder? = null
  /**
   * Volatile because captureOptions and enrichWithInstrumentation read it without the mutex;
   * runCapture and stopCapture write it, both under the lock.
   */
  @Volatile private var capture: Capture? = null

  fun addDiagnostics(report: DiagnosticsReport) {
    report.add("Trace discovery", traceDiscovery.cache)
  }

  /**
   * Options the active capture adds to a launch of [runnerId] in [root]; empty
   * unless that capture belongs to the workspace that is open.
   */
  fun captureOptions(root: String, runnerId: String): Map<String, String> {
    // Read once into a local so both checks and the options lookup see the same capture even if it
    // stops meanwhile.
    val active = capture ?: return emptyMap()
    // Both the requested root and the workspace open now must match the capture's root, so a
    // capture from a workspace that has since changed contributes nothing.
    if (active.root.toString() != root) return emptyMap()
    if (currentRoot() != active.root) return emptyMap()
    // Only an input that implements LaunchOptions contributes; any other input, or a null result,
    // gives an empty map.
    return (active.input as? LaunchOptions)?.launchOptions(runnerId).orEmpty()
  }

  /**
   * The capture's options for [runner] and, when the capture instruments
   * launches with a zero-code instrumentation, that instrumentation's variables.
   */
  fun enrichWithInstrumentation(
    runner: RunConfigurationResponse,
    userVariables: Map<String, String>,
  ): Map<String, String> {
    val options = captureOptions(runner.root, runner.id)
    // Without capture options nothing launches into the capture, so no instrumentation variables
    // are added either.
    if (options.isEmpty()) return options
    // Reads capture again; if it stopped after the options were read, the options come back
    // without instrumentation.
    if (capture?.instrument != true) return options
    val view = InstrumentedRunner.fromResponse(runner)
    // Runners that no instrument claims get only the capture options.
    val candidate = instrumenters.findFor(view) ?: return options
    if (candidate.mode != "zero-code") return options
    // A failure to build the environment adds nothing rather than failing the launch.
    val injected = runCatching {
      candidate.buildEnvironment(view, userVariables)
    }.getOrDefault(emptyMap())
    // On a key clash the instrumentation's value replaces the capture option, because the
    // right-hand map wins in Kotlin's map plus.
    return options + injected
  }

  override suspend fun listInstrumentations(root: String): List<InstrumentationView> {
    // Fails unless root is the open workspace.
    withFolder(root) { }
    // Group runners are dropped before grouping, so they never appear under any instrument.
    val runners = configurations(Path.of(root))
      .map(InstrumentedRunner.Companion::fromResponse)
      .filter { !it.group }
    // One status probe per instrument, over all the runners it applies to.
    return runners.groupBy(instrumenters::findFor).mapNotNull { (instrument, group) ->
      instrument ?: return@mapNotNull null
      // Runners no instrument claims share the null key and are dropped here rather than shown.
      buildInstrumentationView(instrument, group, instrument.install(group))
    }
      // In the order the registry declares the instruments.
      .sortedBy { view -> instrumenters.instruments.indexOfFirst { it.id == view.id } }
  }

  override suspend fun getInstrumentation(root: String, id: String): InstrumentationView {
    withFolder(root) { }
    // An unknown id fails with 404 before any configuration is read.
    val instrument = instrumenters.findById(id)
      ?: throw CaptureException(404, "There is no instrumentation \"$id\".")
    // Keeps only runners whose instrument is this very object (identity comparison), so the view
    // lists the runners listInstrumentations would group under it; the probe here is installFor
    // with the root rather than install.
    val runners = configurations(Path.of(root))
      .map(InstrumentedRunner.Companion::fromResponse)
      .filter { !it.group && instrumenters.findFor(it) === instrument }
    return buildInstrumentationView(instrument, runners, instrument.installFor(runners, root))
  }

  /** One instrument, with the [runners] it applies to and its [status]. */
  private fun buildInstrumentationView(
    instrument: Instrumentation,
    runners: List<InstrumentedRunner>,
    status: InstrumentStatus,
  ) = InstrumentationView(
    instrument.id,
    instrument.label,
    instrument.mode,
    status.installed,
    status.version,
    runners.map(InstrumentedRunner::id),
    status.path,
    status.problem,
  )

  /** The [runnerIds] whose zero-code instrumentation is installed, sorted. */
  private suspend fun selectRunnerIds(root: String, runnerIds: List<String>): List<String> {
    // Ids matching no configuration, or only a group, are dropped without error. Example:
    // runnerIds [b, a, x] with x unknown and a, b under one installed zero-code instrument gives
    // [a, b].
    val named = configurations(Path.of(root))
      .map(InstrumentedRunner.Companion::fromResponse)
      .filter { it.id in runnerIds && !it.group }
    // Each instrument is probed once for its whole group, and the group is kept or dropped as a
    // unit.
    return named
      .groupBy(instrumenters::findFor)
      .flatMap { (instrument, group) ->
        when {
          instrument == null -> emptyList()
          instrument.mode != "zero-code" -> emptyList()
          // A failed probe counts as not installed.
          runCatching { instrument.install(group).installed }.getOrDefault(false) ->
            group.map(InstrumentedRunner::id)
          else -> emptyList()
        }
      }
      .sorted()
  }

  /**
   * Releasing the folder sets revisions to null, and the flow completes there. filterNotNull only
   * narrows the type, because no null gets past takeWhile.
   */
  override suspend fun streamCaptureTicks(root: String): Flow<Long> =
    withFolder(root) { it.revisions.takeWhile { revision -> revision != null }.filterNotNull() }

  /**
   * The stored list is overlaid with the active capture's live problem and instrumented runners.
   */
  override suspend fun listCaptures(root: String): List<CaptureView> =
    withFolder(root) { fresh ->
      runInterruptible { listCaptureViews(fresh) }
    }

  private fun listCaptureViews(folder: Folder): List<CaptureView> {
    // Read once so the id check and the overlay below use the same capture.
    val activeCapture = capture
    // Only an input that implements Problematic reports a problem; otherwise the active row
    // carries null.
    val problem = (activeCapture?.input as? Problematic)?.problem()
    return folder.store.listCaptures().map { view ->
      if (activeCapture == null || view.id != activeCapture.id) {
        view
      } else {
        // Only the active capture's row is copied; other rows stay as the store returned them.
        view.copy(
          problem = problem,
          instrumented = activeCapture.instrumented,
        )
      }
    }
  }

  /**
   * Asking for the running capture stops it first, inside the same lock, so the view returned is
   * its stored, stopped record; any other id is read as is.
   */
  override suspend fun getCapture(root: String, id: String): CaptureView =
    withFolder(root) { folder ->
      if (capture?.id == id) stopCapture(folder)
      runInterruptible { folder.store.listCaptures() }.firstOrNull { it.id == id }
        ?: throw CaptureException(404, "Capture does not exist.")
    }

  override suspend fun deleteCapture(root: String, id: String) = withFolder(root) { folder ->
    if (capture?.id == id) {
      throw CaptureException(409, "Stop this capture before deleting it.")
    }
    runInterruptible { folder.store.deleteCapture(id) }
    // Bumps the revision so open tick streams see the deletion.
    folder.changed()
  }

  override suspend fun startRunnerCapture(root: String, request: StartRunnerCapture): CaptureView {
    // Checks the workspace before reading run configurations; the lock is released again before
    // selectRunnerIds runs.
    withFolder(root) { }
    // Without instrument the list stays empty and no probe runs; otherwise only runners with an
    // installed zero-code instrument are recorded.
    val instrumentedRunners =
      if (!request.instrument) emptyList()
      else selectRunnerIds(root, request.runnerIds)
    val launches = Launches(instrument = request.instrument, instrumented = instrumentedRunners)
    return runCapture(root, request.id, target = null, launches) {
      runnerCaptureSource(request, root, it)
    }
  }

  override suspend fun startKubeCapture(root: String, request: StartKubeCapture): CaptureView {
    // All request checks run before runCapture touches the workspace, so a bad request fails with
    // 400 even when no workspace is open.
    checkContext(request.context, request.profile)
    checkBackend(request.backend)
    val target = request.target
    // The target is free text describing the selection: 1 to 2048 characters, not only whitespace.
    if (target.isBlank() || target.length > 2048) {
      throw CaptureException(400, "Say what was picked, in at most 2048 characters.")
    }
    // Namespace and pod are optional; when given they must be DNS-style names.
    request.namespace?.let { ns ->
      if (!dnsNamePattern.matches(ns)) throw CaptureException(400, "Invalid namespace.")
    }
    request.pod?.let { pod ->
      if (!dnsNamePattern.matches(pod)) throw CaptureException(400, "Invalid pod name.")
    }
    // Kube and X-Ray captures pass no Launches, so their Capture has instrument false and no
    // instrumented list.
    return runCapture(root, request.id, target, launches = null) {
      kubeCaptureSource(request, it)
    }
  }

  override suspend fun listKubeBackends(root: String, context: String, profile: String?): List<KubeTraceBackend> {
    withFolder(root) { }
    checkContext(context, profile)
    return tunnels.listTraceBackends(context, profile)
  }

  override suspend fun fetchKubeTraceIds(
    root: String,
    context: String,
    profile: String?,
    backend: KubeTraceBackend,
  ): List<String> {
    withFolder(root) { }
    checkContext(context, profile)
    checkBackend(backend)
    // The source is closed in the finally below on every path, cancellation included.
    val source = tunnels.openBackend(context, profile, backend)
    try {
      // The reader is picked by backend kind, which checkBackend has limited to jaeger or tempo.
      return TraceBackendReader.factory.create(backend.kind).listServices(source)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Any other failure becomes a 502 naming the backend, with the exception's message or, when
      // it has none, its class name.
      throw CaptureException(
        502,
        "${backend.service} in ${backend.namespace} did not list its services:" +
          " ${e.message ?: e.javaClass.simpleName}",
      )
    } finally {
      // The blocking close runs on an IO thread.
      withContext(NonCancellable + Dispatchers.IO) { source.close() }
    }
  }

  override suspend fun startXRayCapture(root: String, request: StartXRayCapture): CaptureView {
    checkConnection(request.connection, request.region)
    // Every service name must match XRayTraceSource.pattern; an empty list passes this check.
    if (request.services.any { !XRayTraceSource.pattern.matches(it) }) {
      throw CaptureException(
        400,
        "Choose X-Ray service names as its service graph names them.",
      )
    }
    val target = request.target
    if (target.isBlank() || target.length > 2048) {
      throw CaptureException(400, "Say what was picked, in at most 2048 characters.")
    }
    return runCapture(root, request.id, target, launches = null) {
      xrayCaptureSource(request, it)
    }
  }

  private fun checkConnection(connection: String, region: String) {
    // The connection is any name of 1 to 128 characters, not only whitespace; it is not looked up
    // here.
    if (connection.isBlank() || connection.length > 128) {
      throw CaptureException(400, "Choose an AWS connection.")
    }
    // Example: us-east-1 matches as letters followed by the groups -east and -1; useast1 fails
    // because at least one hyphenated group is required.
    if (!regionPattern.matches(region)) {
      throw CaptureException(400, "$region is not an AWS region name.")
    }
  }

  override suspend fun listXRayServices(root: String, connection: String, region: String): List<XRayService> {
    withFolder(root) { }
    checkConnection(connection, region)
    val client = xray.clientFor(connection)
    try {
      val now = System.currentTimeMillis()
      // Asks for services seen in the last hour: with now at 10,000,000 ms the window runs from
      // 6,400,000 to 10,000,000.
      return client.listXRayServices(region, now - SERVICE_WINDOW, now)
    } finally {
      // The blocking close runs on an IO thread.
      withContext(NonCancellable + Dispatchers.IO) { client.close() }
    }
  }

  override suspend fun discover(root: String, refresh: Boolean): TraceDiscovery =
    withFolder(root) { it.root }.let { path -> traceDiscovery.discover(path, refresh) }

  override suspend fun diagnoseKubeTracing(
    root: String,
    context: String,
    profile: String?,
    namespace: String?,
    workloadKind: String?,
    workload: String?,
  ): KubeTracingDiagnosis {
    withFolder(root) { }
    checkContext(context, profile)
    // Namespace and workload, when given, must be DNS-style names; workloadKind is only bounded at
    // 40 characters.
    if (listOfNotNull(namespace, workload).any { !dnsNamePattern.matches(it) } ||
      workloadKind != null && workloadKind.length > 40
    ) {
      throw CaptureException(400, "Choose a namespace and workload by name.")
    }
    return tunnels.diagnose(context, profile, namespace, workloadKind, workload)
  }

  private fun checkContext(context: String, profile: String?) {
    // A context is 1 to 512 characters; a null profile is allowed, a blank or over-long one is
    // not.
    if (context.isBlank() || context.length > 512) {
      throw CaptureException(400, "Choose a kubeconfig context.")
    }
    if (profile != null && (profile.isBlank() || profile.length > 128)) {
      throw CaptureException(400, "Invalid profile.")
    }
  }

  private fun checkBackend(backend: KubeTraceBackend) {
    // All conditions must hold: kind jaeger or tempo, DNS-style namespace and service, and a port
    // from 1 to 65535. Example: port 0 or kind zipkin falls through to the 400.
    if (backend.kind in setOf("jaeger", "tempo") &&
      backend.namespace.matches(dnsNamePattern) && backend.service.matches(dnsNamePattern) &&
      backend.port in 1..65535
    ) {
      return
    }
    throw CaptureException(400, "Choose a Jaeger or Tempo query service.")
  }

  // Every query below runs its blocking store call inside runInterruptible, so cancelling the
  // coroutine interrupts the thread rather than waiting for the query.
  override suspend fun searchTraces(
    root: String,
    captureId: String,
    query: TraceQuery,
  ): ObservationPage<TraceSummary> = withFolder(root) { runInterruptible { it.store.listTraces(captureId, query) } }

  override suspend fun listSpans(
    root: String,
    captureId: String,
    traceId: String,
    cursor: String?,
  ): ObservationPage<SpanView> = withFolder(root) { runInterruptible { it.store.listSpans(captureId, traceId, cursor) } }

  override suspend fun getSpan(root: String, captureId: String, traceId: String, spanId: String, revision: String?): SpanView = withFolder(root) { f -> runInterruptible { f.store.getSpan(captureId, traceId, spanId, revision) } }

  /**
   * buckets is passed to the store unchecked; any bound on it is the store's.
   */
  override suspend fun buildTimeline(
    root: String,
    captureId: String,
    sourceRef: String?,
    service: String?,
    buckets: Int,
  ): Timeline = withFolder(root) { runInterruptible { it.store.buildTimeline(captureId, sourceRef, service, buckets) } }

  override suspend fun listTracePoints(
    root: String,
    captureId: String,
    sourceRef: String?,
    service: String?,
  ): List<TracePoint> = withFolder(root) { runInterruptible { it.store.listTracePoints(captureId, sourceRef, service) } }

  override suspend fun listOperations(
    root: String,
    captureId: String,
    sourceRef: String,
    service: String,
  ): List<OperationSummary> = withFolder(root) { runInterruptible { it.store.listOperations(captureId, sourceRef, service) } }

  override suspend fun listDependencies(
    root: String,
    captureId: String,
  ): List<DependencyEdge> = withFolder(root) { runInterruptible { it.store.listDependencies(captureId) } }

  /**
   * The cursor is passed to the store unchanged.
   */
  override suspend fun listServices(root: String, captureId: String, cursor: String?): ObservationPage<ServiceSummary> = withFolder(root) { runInterruptible { it.store.listServices(captureId, cursor) } }

  /** Runs [block] on the folder of [root] under the lock, opening it if another one is open. */
  private suspend fun <T> withFolder(root: String, block: suspend (Folder) -> T): T =
    withContext(Dispatchers.IO) {
      // Runs on IO so blocking opens and closes do not hold a caller's thread; the lock makes the
      // root check, any folder swap and block one step.
      mutex.withLock {
        // No open workspace is a 409, and so is a root other than the open one; the comparison is
        // of Path.toString, so the same directory spelled differently is rejected.
        val current = currentRoot()
          ?: throw CaptureException(409, "Open a workspace first.")
        if (current.toString() != root) {
          throw CaptureException(409, "Workspace changed. Reopen Observability.")
        }
        // A null folder, or one for another root, is released, which stops its capture, before the
        // new one opens.
        if (folder?.root != current) {
          releaseFolder()
          // If openFolder throws, folder stays null after the release and the next call tries to
          // open again.
          folder = runInterruptible { openFolder(current) }
        }
        // block still runs under the lock, so it must not call withFolder.
        block(checkNotNull(folder))
      }
    }

  /** Starts a capture from the source that [sourceFor] makes for the open folder. */
  private suspend fun runCapture(
    root: String,
    captureId: String,
    target: String?,
    launches: Launches?,
    sourceFor: (Folder) -> TraceSource,
  ): CaptureView = withFolder(root) { folder ->
    val source = sourceFor(folder)
    // The id must be a canonical UUID: it is parsed and printed back, and only an exact match
    // passes, so 123E4567-E89B-12D3-A456-426614174000 fails because it prints in lower case. The
    // source needs 1 to 32 refs, none repeated, each non-blank and at most 128 characters.
    val valid = runCatching { UUID.fromString(captureId).toString() }.getOrNull() == captureId && source.sourceRefs.size in 1..32 &&
      source.sourceRefs.distinct().size == source.sourceRefs.size && source.sourceRefs.all { it.isNotBlank() && it.length <= 128 }
    if (!valid) throw CaptureException(400, "Supply a capture UUID and 1–32 distinct source references.")
    // An id already stored makes the start idempotent rather than creating a second capture.
    runInterruptible { listCaptureViews(folder) }.firstOrNull { it.id == captureId }?.let {
      // The same kind and refs, compared against the request's refs sorted so their order does not
      // matter, return the existing view without starting anything; any other selection is a 409.
      if (it.source == source.kind && it.sourceRefs == source.sourceRefs.sorted()) return@withFolder it
      throw CaptureException(409, "This capture ID already belongs to another selection.")
    }
    // Checked after the idempotent return, so repeating the start of the running capture succeeds
    // while any other start is refused.
    if (capture != null) throw CaptureException(409, "Stop the active capture first.")
    // The work item is labelled with the target, or, for runner captures, which have none, with
    // the refs joined by commas.
    val work = notifier.begin(Work("trace-capture", "Trace capture", target ?: source.sourceRefs.joinToString()))
    val guard = CaptureGuard(source.sourceRefs.toSet(), object : SpanSink {
      override suspend fun ingest(sourceRef: String, spans: SpanBatch): Int = runInterruptible(Dispatchers.IO) {
        // Each batch rechecks that this folder is still the open workspace; after a switch it
        // fails with 410 rather than writing to a closed store.
        if (currentRoot() != folder.root) throw CaptureException(410, "Workspace closed.")
        // Returns the store's count and bumps the revision so tick streams see the new spans.
        folder.store.appendSpans(captureId, sourceRef, spans).also { folder.changed() }
      }
    })
    // Rollback discards the stored selection only if saving it succeeded.
    var saved = false
    try {
      // Saved before the sink opens, so a failure in openSink leaves a stored row that the
      // rollback discards.
      runInterruptible { folder.store.startCapture(captureId, source.kind, source.sourceRefs, target) }
      saved = true
      val closeable = source.openSink(guard)
      // capture is set only once the input is open; if anything before this throws, no capture
      // becomes active.
      capture = Capture(captureId, folder.root, closeable, guard, work, launches?.instrument ?: false, launches?.instrumented)
      folder.changed()
    } catch (e: Throwable) {
      // Roll back the partially started capture even if the caller was cancelled.
      withContext(NonCancellable) {
        // The guard is ended first, before the work item and the store are touched.
        guard.endCapture()
        work.fail("Could not start trace capture.")
        if (saved) folder.store.discardCapture(captureId)
      }
      throw e
    }
    // Re-read through listCaptureViews so the returned view carries the live problem and
    // instrumented runners.
    runInterruptible { listCaptureViews(folder) }.first { it.id == captureId }
  }

  private fun openFolder(root: Path): Folder {
    val file = databaseFile(root)
    val directory = file.parent
    // On POSIX file systems newly created directories are owner-only (rwx------); directories that
    // already exist keep their permissions.
    if (directory.fileSystem.supportedFileAttributeViews().contains("posix")) {
      Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
    } else {
      Files.createDirectories(directory)
    }
    // The lock file keeps a second process from opening the same workspace.
    val lease = FileChannel.open(file.resolveSibling("observability.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    try {
      val locked = try {
        // tryLock returns null when another process holds the lock.
        lease.tryLock() != null
      } catch (e: OverlappingFileLockException) {
        // This exception means this JVM already holds an overlapping lock on the file, which is
        // treated like any other holder.
        false
      }
      if (!locked) {
        throw CaptureException(409, "Another app instance is observing this workspace.")
      }
      // On failure the store is closed here first, then the lease in the outer catch; the lease
      // also closes if TraceStore itself fails.
      val store = TraceStore(file)
      try {
        // Both run before the folder is returned, so every caller sees the store after this
        // cleanup.
        store.markInterruptedCaptures()
        store.purgeExpiredCaptures()
        return Folder(root, store, lease)
      } catch (error: Throwable) {
        store.close()
        throw error
      }
    } catch (error: Throwable) {
      // Closing the lease on any failure also drops a lock that was taken.
      lease.close()
      throw error
    }
  }

  /** Releases the folder when it no longer belongs to the open workspace. */
  suspend fun refreshWorkspace(): Unit = withContext(Dispatchers.IO) {
    mutex.withLock {
      // Releases a folder whose root no longer matches, including when no workspace is open now;
      // it never opens a new one.
      if (folder?.root != currentRoot()) releaseFolder()
    }
  }

  /** Close the active capture and folder without opening another. */
  suspend fun closeWorkspace(): Unit = withContext(Dispatchers.IO) {
    // The next withFolder call opens the folder again.
    mutex.withLock { releaseFolder() }
  }

  /**
   * The instrument flag of a runner capture and the runner ids selectRunnerIds chose.
   */
  private data class Launches(val instrument: Boolean, val instrumented: List<String>)

  /**
   * One open workspace: its database and the lease that proves this process
   * owns it. Both are closed by [releaseFolder], the lease last.
   */
  private data class Folder(
    val root: Path,
    val store: TraceStore,
    val lease: FileChannel,
  ) {
    // Bumped on every change; null once the folder is released.
    val revisions = MutableStateFlow<Long?>(System.nanoTime())
    /**
     * update keeps null as null, so changes after a release are ignored and a finished tick stream
     * never resumes.
     */
    fun changed() { revisions.update { it?.plus(1) } }
  }

  /**
   * A running capture: its workspace root, the input closed on stop, the admission guard, the work
   * item and the launch instrumentation shown in listings.
   */
  private data class Capture(
    val id: String, val root: Path,
    val input: AutoCloseable, val admission: CaptureGuard,
    val work: CaptureWork, val instrument: Boolean = false, val instrumented: List<String>? = null,
  )

  // Stops the capture, then closes the store and the lease.
  private suspend fun releaseFolder() {
    /**
     * Nothing to release when no folder is open.
     */
    val active = folder ?: return
    /**
     * Cleared first, so a failure while closing never leaves this folder in use.
     */
    folder = null
    /**
     * Nulling the revision completes every streamCaptureTicks flow, and the changed calls in
     * stopCapture after it do nothing.
     */
    active.revisions.value = null
    try {
      // The store and then the lease close even if stopping the capture throws.
      stopCapture(active)
    } finally {
      try {
        active.store.close()
      } finally {
        active.lease.close()
      }
    }
  }

  /**
   * Ends the active capture and records it as stopped. Runs without
   * cancellation so that the input is closed and the store updated.
   */
  private suspend fun stopCapture(folder: Folder): Unit = withContext(NonCancellable) {
    // Cleared before anything closes, so even a failure below leaves no active capture and
    // captureOptions returns nothing.
    val current = capture ?: return@withContext
    capture = null
    current.admission.endCapture()
    try {
      current.input.close()
      folder.store.stopCapture(current.id)
      folder.changed()
      current.work.finish()
    } catch (error: Throwable) {
      current.work.fail("Could not finish trace capture.")
      // On failure the capture is not recorded as stopped; markInterruptedCaptures runs instead,
      // and the error is rethrown after the work item fails.
      folder.store.markInterruptedCaptures()
      folder.changed()
      throw error
    }
  }

  /**
   * The lambda reads the eligible runners for root each time OtlpRunner calls it.
   */
  private fun runnerCaptureSource(
    request: StartRunnerCapture,
    root: String,
    folder: Folder,
  ): TraceSource = OtlpRunner(request.runnerIds) { eligibleRunners(Path.of(root)) }

  /**
   * The source gets the revision flow's subscriber count and a callback that bumps the revision.
   */
  private fun kubeCaptureSource(request: StartKubeCapture, folder: Folder): TraceSource =
    KubeTraceCapture(request, tunnels, folder.revisions.subscriptionCount) { folder.changed() }

  /**
   * Gets the same subscriber count and revision callback as the Kubernetes source.
   */
  private fun xrayCaptureSource(request: StartXRayCapture, folder: Folder): TraceSource =
    XRayTraceSource(request, xray, folder.revisions.subscriptionCount) { folder.changed() }

  private companion object {
    // One hour, in milliseconds.
    const val SERVICE_WINDOW = 3_600_000L
    // Kubernetes names: namespaces, pods and services.
    val dnsNamePattern = Regex("[a-z0-9]([-a-z0-9.]{0,251}[a-z0-9])?")
    val regionPattern = Regex("[a-z]{2,}(-[a-z0-9]+)+")
  }
}
