/*
 * Makes Node runners load OpenTelemetry auto-instrumentation by installing its packages with npm
 * into a directory named for the pinned version, then adding a `--require` of the package's
 * register script to `NODE_OPTIONS`. Whether the install is present is always judged by whether
 * that register script resolves to an existing file, so status, install verification and
 * environment building share one probe. installFor runs the shared TraceInstaller and then reports
 * status through install. buildEnvironment adds nothing until the register script is found, and
 * adds the ESM loader only for module-type projects.
 */
package app.observe

import com.altatix.client.Json
import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentVersions
import com.altatix.observability.instrument.InstrumentedRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path

/**
 * Instruments traced Node runners via OpenTelemetry's
 * `@opentelemetry/auto-instrumentations-node` distribution, installed at pinned
 * versions under the base dir; activated by prepending `--require .../register`
 * to `NODE_OPTIONS`.
 *
 * When the runner's nearest `package.json` is `"type":"module"`, the
 * `instrumentation/hook.mjs` ESM loader is passed as well.
 */
class NodeInstrumentation(
    private val baseDir: Path,
    private val versions: InstrumentVersions = InstrumentVersions.PINNED,
    private val runner: ProcessRunner = ProcessRunner.defaultRunner,
    private val npmLocator: () -> Path? = { ExecutableLocator.findExecutable("npm") },
    contextProvider: ContextProvider = ContextProvider.default(),
) : Instrumentation {
    override val id = "node"
    override val label = "Node.js"
    override val mode = "zero-code"

    /** Versioned dir whose `node_modules` holds the pinned packages. */
    val versionDir: Path get() = baseDir.resolve("node-${versions.nodeAuto}")
    private fun otelModulesDir(): Path = versionDir.resolve("node_modules/@opentelemetry")

    private val installer: TraceInstaller = TraceInstaller(contextProvider, label)

    // Group runners are always rejected; otherwise a runner qualifies by its node toolchain or by
    // one of the program names below.
    override fun accepts(runner: InstrumentedRunner): Boolean =
        !runner.group && (runner.toolchain == "node" || runner.program in NODE_PROGRAMS)

    // Installs nothing and ignores runners; it only probes for the register script. A problem is
    // reported only when it is missing and npm cannot be found either.
    override suspend fun install(runners: List<InstrumentedRunner>): InstrumentStatus {
        val installed = registerEntry(otelModulesDir()) != null
        return InstrumentStatus(
            installed = installed,
            version = versions.nodeAuto,
            path = if (installed) versionDir.toString() else null,
            problem = if (installed || npmLocator() != null) null else NODE_MISSING_MESSAGE,
        )
    }

    override suspend fun installFor(
        runners: List<InstrumentedRunner>,
        root: String,
    ): InstrumentStatus {
        // The TraceInstaller gets the probe and the install action; the status is then re-read, so
        // it shows the state left on disk.
        installer.install(root, ::isTracingInstalled, ::installTracing)
        return install(runners)
    }

    private suspend fun isTracingInstalled(): Boolean = registerEntry(otelModulesDir()) != null

    private suspend fun installTracing() {
        // Fails with 409 before touching disk when no npm executable is found.
        val npm = npmLocator()
            ?: throw CaptureException(409, NODE_MISSING_MESSAGE)
        // runInterruptible moves the blocking npm run to the IO pool so that cancelling the
        // coroutine interrupts it; runNpmInstall fills the directory that ensureDirectory hands
        // it.
        runInterruptible(Dispatchers.IO) {
            AtomicDirectories.ensureDirectory(versionDir) { dir -> runNpmInstall(npm, dir) }
        }
    }

    /** One `npm install` of the pinned packages into [dir]. */
    private fun runNpmInstall(npm: Path, dir: Path) {
        // The SDK and the OTLP proto exporter share the nodeSdk version; only the
        // auto-instrumentations package uses nodeAuto.
        val packages = listOf(
            "@opentelemetry/auto-instrumentations-node@${versions.nodeAuto}",
            "@opentelemetry/sdk-node@${versions.nodeSdk}",
            "@opentelemetry/exporter-trace-otlp-proto@${versions.nodeSdk}",
        )
        // npm gets an empty environment and up to 600 seconds; the flags keep it from writing a
        // package.json or lockfile and skip the audit and funding steps.
        val outcome = runner.run(
            listOf(
                npm.toString(), "install",
                "--prefix", dir.toString(),
                "--no-save", "--no-package-lock", "--no-audit", "--no-fund",
                *packages.toTypedArray(),
            ),
            cwd = dir,
            environment = emptyMap(),
            timeoutSeconds = 600,
        )
        if (!outcome.ok) {
            throw outcome.refusal("installing Node instrumentation", TRACING_RETRY_MESSAGE)
        }
        // A zero exit is not enough: the register script must also resolve inside dir, or the
        // install fails with 502.
        if (registerEntry(dir.resolve("node_modules/@opentelemetry")) == null) {
            throw CaptureException(502, TRACING_EXTRACT_MESSAGE)
        }
    }

    override fun buildEnvironment(runner: InstrumentedRunner, environment: Map<String, String>): Map<String, String> {
        val entry = registerEntry(otelModulesDir())
        // Without the register script no variables are added, so the runner starts untraced.
        if (entry == null) return emptyMap()
        var effective = environment
        val added = LinkedHashMap<String, String>()

        // effective is updated so the loader option below is appended onto a value that already
        // holds the `--require`.
        InstrumentEnvironment.appendOption(effective, "NODE_OPTIONS", "--require ${InstrumentEnvironment.quoteIfNeeded(entry.toString())}", "auto-instrumentations-node")
            ?.let { (k, v) -> added[k] = v; effective = effective + (k to v) }

        // ESM nearest-dir: also load the ESM registration hook.
        val hook = otelModulesDir().resolve("instrumentation/hook.mjs")
        if (usesEsModules(runner) && Files.isRegularFile(hook)) {
            InstrumentEnvironment.appendOption(effective, "NODE_OPTIONS", "--experimental-loader=${hook.toUri()}", "instrumentation/hook.mjs")
                ?.let { (k, v) -> added[k] = v }
        }
        // Entries in added are applied after the base environment, so they replace any same-named
        // base entries.
        return InstrumentEnvironment.buildEnvironment(runner, environment) + added
    }

    /** Locate the package's `register` entry from its own `exports` map (falling back to
     *  `build/src/register.js`), returning null unless an existing file resolves. */
    private fun registerEntry(otelModulesDir: Path): Path? {
        val pkg = otelModulesDir.resolve("auto-instrumentations-node")
        val manifest = pkg.resolve("package.json")
        if (!Files.isRegularFile(manifest)) return null
        // A missing or malformed manifest leaves exports null, and only the fallback path is
        // tried.
        val exports = runCatching {
            Json.mapper.readTree(Files.readString(manifest)).path("exports").path("./register")
        }.getOrNull()
        // Takes the first string among require.default, require and default.default; for
        // `"./register": {"require": "./build/src/register.js"}` the second one wins.
        val declared = exports?.let { register ->
            listOf(
                register.path("require").path("default"),
                register.path("require"),
                register.path("default").path("default"),
            ).firstOrNull { it.isString }?.asString()
        }
        val candidates = listOfNotNull(
            declared,
            "build/src/register.js",
        )
        // Paths are resolved against the package dir and normalized, and the first that names an
        // existing file is returned.
        return candidates.map { pkg.resolve(it).normalize() }.firstOrNull(Files::isRegularFile)
    }

    /** True when the runner's nearest `package.json` (walking up, not past root) is
     *  `"type":"module"`. Any read/parse error is treated as CJS (a no-op). */
    private fun usesEsModules(runner: InstrumentedRunner): Boolean {
        // A cwd that throws or is null counts as CommonJS.
        val cwd = runCatching { runner.cwd }.getOrNull() ?: return false
        var dir: Path? = cwd
        // The nearest package.json decides alone: without a `"type":"module"` field the result is
        // false, and the search never goes above runner.root.
        while (dir != null && dir.startsWith(runner.root)) {
            val manifest = dir.resolve("package.json")
            if (Files.isRegularFile(manifest)) {
                return runCatching {
                    Json.mapper.readTree(Files.readString(manifest)).path("type").asString() == "module"
                }.getOrDefault(false)
            }
            dir = dir.parent
        }
        return false
    }

    companion object {
        private val NODE_PROGRAMS = setOf("node", "npm", "npx", "pnpm", "yarn", "tsx", "ts-node", "nodemon")
        private const val NODE_MISSING_MESSAGE =
            "Tracing a Node app needs Node.js 22.15 or later on this machine. Install it, then try again."
        private const val TRACING_RETRY_MESSAGE =
            "Tracing could not be installed for this Node app. Try again."
        private const val TRACING_EXTRACT_MESSAGE =
            "Tracing was installed, but part of it is missing. Try again."
    }
}
