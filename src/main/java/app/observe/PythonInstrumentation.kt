package app.observe

import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentVersions
import com.altatix.observability.instrument.InstrumentedRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Zero-code tracing for Python runners. Installs the OpenTelemetry Python
 * distro and OTLP/HTTP exporter once per distinct Python version the
 * runners use.
 */
class PythonInstrumentation(
  private val toolsDir: Path,
  private val versions: InstrumentVersions = InstrumentVersions.PINNED,
  private val commands: ProcessRunner = ProcessRunner.defaultRunner,
  context: ContextProvider = ContextProvider.default(),
) : Instrumentation {
  override val id = "python"
  override val label = "Python"
  override val mode = "zero-code"

  private val gate = TraceInstaller(context, label)

  // Runner command and folder -> its Python's version, resolved once.
  private val pathCache = ConcurrentHashMap<Pair<List<String>, Path>, String>()

  /** A non-group runner on the Python toolchain, or one started by a Python program or launcher. */
  override fun accepts(runner: InstrumentedRunner): Boolean =
    !runner.group &&
      (runner.toolchain == id ||
        runner.program?.let { it.matches(pythonProgram) || it in pythonLauncherNames } ==
        true)

  override suspend fun install(runners: List<InstrumentedRunner>): InstrumentStatus =
    runInterruptible(Dispatchers.IO) { status(runners) }

  /** Idempotent; install only a Python that has no tracing yet. */
  override suspend fun installFor(
    runners: List<InstrumentedRunner>,
    root: String,
  ): InstrumentStatus {
    // With no runner there is no Python to resolve an install dir from.
    if (runners.isEmpty()) {
      throw CaptureException(409, "Save a Python runner first: the instrumentation is installed for its Python.")
    }
    // The gate's own result is dropped; the status is read again from disk after the install
    // attempt.
    return gate.install(root, { install(runners).installed }) {
      runInterruptible(Dispatchers.IO) { groupAndInstall(runners) }
    }.let { install(runners) }
  }

  override fun buildEnvironment(
    runner: InstrumentedRunner,
    env: Map<String, String>,
  ): Map<String, String> {
    // If the Python can't be resolved or has no tracing, no variables are added and the runner
    // starts untraced.
    val dir =
      runCatching { installDirFor(runner) }.getOrNull()?.takeIf { hasAutoInstrumentation(it) }
        ?: return emptyMap()
    return InstrumentEnvironment.buildEnvironment(runner, env) +
      // The auto-instrumentation's own packages go first on the path.
      mapOf(
        InstrumentEnvironment.appendPathEntries(
          env,
          "PYTHONPATH",
          listOf(dir.resolve("opentelemetry/instrumentation/auto_instrumentation").toString(), dir.toString()),
        ),
        // Export traces over OTLP/HTTP (protobuf).
        "OTEL_TRACES_EXPORTER" to "otlp_proto_http",
      )
  }

  /**
   * Install state over the runners' distinct install dirs, as grouped by
   * [groupAndInstall]: an app whose Pythons are all instrumented reads as
   * fully installed.
   */
  private fun status(runners: List<InstrumentedRunner>): InstrumentStatus =
    runCatching { runners.map(::installDirFor) }
      .fold({ dirs ->
        val unique = dirs.distinct()
        // An empty runner list never reads as installed.
        val installed = unique.isNotEmpty() && unique.all(::hasAutoInstrumentation)
        InstrumentStatus(
          installed = installed,
          version = versions.pythonDistro,
          // The first install dir, once every Python is instrumented.
          path = unique.firstOrNull()?.takeIf { installed }?.toString(),
          problem = if (runners.isEmpty()) "No Python runner in this folder." else null,
        )
      }, { InstrumentStatus(installed = false, version = versions.pythonDistro, problem = it.message) })

  private fun hasAutoInstrumentation(dir: Path): Boolean =
    Files.isRegularFile(
      dir.resolve("opentelemetry/instrumentation/auto_instrumentation").resolve("sitecustomize.py"),
    )

  /**
   * For example, Python 3.12 gives toolsDir/python-<distro version>-py3.12, so changing the distro pin
   * or the Python version points at a fresh dir.
   */
  private fun installDirFor(runner: InstrumentedRunner): Path =
    toolsDir.resolve("python-${versions.pythonDistro}-py${pythonVersionOf(runner)}")

  private fun pythonVersionOf(runner: InstrumentedRunner): String {
    val command = pythonCommand(runner)
    // Cached per command and folder, because the same words can resolve to a different Python in
    // another folder.
    return pathCache.getOrPut(command to runner.cwd) {
      val version =
        commands.run(
          command + PYTHON_VERSION,
          cwd = runner.cwd,
          environment = emptyMap(),
          timeoutSeconds = 60L,
        )
      // Uses the last output line shaped like "3.12", so lines printed before the version don't
      // count. A failed run throws here, and getOrPut then stores nothing, so the next call runs
      // the command again.
      version.output.lines().map { it.trim() }.lastOrNull { it.matches(PYTHON_VERSION_OUTPUT) }
        ?.takeIf { version.ok }
        ?: throw version.refusal(
          step = "running ${command.joinToString(" ")}",
          told = "This runner's Python could not be run in ${runner.cwd}. Check the runner, then try again.",
        )
    }
  }

  /**
   * The Python that runs [runner]: its interpreter word, else a `.venv` or
   * `venv` Python found from its folder upwards within the runner's root,
   * else `python3`.
   */
  fun pythonCommand(runner: InstrumentedRunner): List<String> {
    val words = runner.words
    // Matches on the basename, so /usr/bin/python3.11 counts. Words after the interpreter are
    // dropped: ["uv","run","python","app.py"] gives ["uv","run","python"].
    val hit = words.indexOfFirst { it.substringAfterLast('/').matches(pythonProgram) }
    if (hit >= 0) {
      return words.take(hit + 1).mapIndexed { i, word ->
        // A relative interpreter (./.venv/bin/python) is anchored at the
        // runner's folder.
        if (i == hit && (word.startsWith("./") || word.startsWith("../"))) {
          runner.cwd.resolve(word).normalize().toString()
        } else {
          word
        }
      }
    }
    var dir: Path? = runner.cwd
    // The search stops at the runner's root, so a venv above it is never used.
    while (dir != null && dir.startsWith(runner.root)) {
      val folder: Path = dir
      val pythonPath = listOf(".venv", "venv")
        .map { folder.resolve(it).resolve(if (File.pathSeparatorChar == ';') "Scripts/python.exe" else "bin/python") }
        .firstOrNull(Files::isRegularFile)
      if (pythonPath != null) return listOf(pythonPath.toString())
      dir = dir.parent
    }
    return listOf("python3")
  }

  private fun bootstrapInstrumentation(
    command: List<String>,
    cwd: Path,
    target: Path,
  ) {
    val base =
      listOf(
        "opentelemetry-distro==${versions.pythonDistro}",
        "opentelemetry-exporter-otlp-proto-http==${versions.pythonExporter}",
      )
    // The base packages go in first because the bootstrap step below imports them from the target
    // through PYTHONPATH.
    pipInstall(command, cwd, target, base, upgrade = false)
    // List the instrumentation requirements the bootstrap detects.
    val detected =
      commands.run(
        command + listOf("-c", "from opentelemetry.instrumentation.bootstrap import run; run()", "-a", "requirements"),
        cwd = cwd,
        environment = mapOf("PYTHONPATH" to target.toString()),
        timeoutSeconds = 120L,
      )
    if (!detected.ok) {
      throw detected.refusal("listing instrumentations", "Tracing could not be set up for this Python app. Try again.")
    }
    val detectedPackages =
      detected.output.lines().map { it.trim() }.filter { it.matches(OTEL_REQUIREMENT) }
    if (detectedPackages.isNotEmpty()) {
      // The pinned base is passed again so it is resolved together with the detected packages in
      // the same target.
      pipInstall(command, cwd, target, base + detectedPackages, upgrade = true)
    }
    // sitecustomize.py is the marker that status and buildEnvironment check, so a dir without it
    // reads as not installed.
    if (!hasAutoInstrumentation(target)) {
      throw CaptureException(502, "Tracing was installed, but part of it is missing. Try again.")
    }
  }

  private fun pipInstall(
    command: List<String>,
    cwd: Path,
    target: Path,
    packages: List<String>,
    upgrade: Boolean = false,
  ) {
    val result =
      commands.run(
        command + PIP + listOf("install", "--disable-pip-version-check", "--no-input", "--target", target.toString()) +
          (if (upgrade) listOf("--upgrade") else emptyList()) + packages,
        cwd = cwd,
        environment = emptyMap(),
        timeoutSeconds = 600L,
      )
    if (!result.ok) {
      throw result.refusal("installing Python instrumentation", "Tracing could not be installed for this Python app. Try again.")
    }
  }

  /**
   * Installs tracing into each distinct install dir of [runners] that has
   * none yet. Blocking; [installFor] runs it on the IO dispatcher.
   */
  private fun groupAndInstall(runners: List<InstrumentedRunner>) {
    // Group by install dir, so each one is installed once.
    val byVersion = runners.groupBy(::installDirFor)
    // One representative runner per version, in first-seen order.
    val distinct = byVersion.mapValues { it.value.first() }
    // Resolve the whole set before touching any folder; install into each folder
    // only when it has no tracing yet.
    for ((dir, representative) in distinct) {
      // Dirs that already have the marker are skipped, so repeat calls install nothing.
      if (!hasAutoInstrumentation(dir)) {
        val command = pythonCommand(representative)
        // The bootstrap writes into the path the callback receives, not into dir itself.
        AtomicDirectories.ensureDirectory(dir) { bootstrapInstrumentation(command, representative.cwd, it) }
      }
    }
  }

  private companion object {
    val pythonProgram = Regex("""python(3(\.\d+)?)?(\.exe)?""")

    // Launchers that run Python without naming a `python` word.
    val pythonLauncherNames =
      setOf("uvicorn", "gunicorn", "flask", "hypercorn", "daphne", "celery", "uv", "poetry", "pipenv", "pdm", "hatch")

    /**
     * Prints major.minor only, e.g. "3.12", so patch releases share one install dir.
     */
    val PYTHON_VERSION = listOf("-c", "import sys; print('%d.%d' % sys.version_info[:2])")
    val PYTHON_VERSION_OUTPUT = Regex("""\d+\.\d+""")

    val PIP = listOf("-m", "pip")
    val OTEL_REQUIREMENT = Regex("""opentelemetry-[a-z0-9_.-]+(==|>=|~=)[A-Za-z0-9_.+-]+""")
  }
}
