/*
 * Tests how each instrumentation kind installs and prepares its launch environment, without the
 * network or real tools. Java installs download from a local HTTP server that serves the agent jar
 * and its checksum. Node and Python installs run through fake ProcessRunners that write the files
 * the real package managers would leave. Every kind gets the same ContextProvider, whose
 * CaptureWork records each call into told, so tests can assert exactly which notes and failures
 * were reported. Each test instance gets a fresh temporary tools folder, so tests can check what
 * was kept on disk.
 */
package app.observe

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunConfigurationRequest.Launch
import com.altatix.observability.instrument.InstrumentVersions
import com.altatix.observability.instrument.InstrumentedRunner
import com.altatix.observability.instrument.ProcessOutcome
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The installs against a local server standing for Maven Central and a fake ProcessRunner, and the rules they rest on. */
class InstrumentInstallTest {
    private val tools: Path = Files.createTempDirectory("tools")
    /**
     * Pins by position as the tests below use them: Java agent 2.0.0, Node auto-instrumentations
     * 0.1.0 and SDK 0.2.0, Python distro 0.3b0 and OTLP exporter 1.3.0.
     */
    private val versions = InstrumentVersions("2.0.0", "0.1.0", "0.2.0", "0.3b0", "1.3.0")
    private val told = CopyOnWriteArrayList<String>()
    /**
     * The argument is ignored: every install gets a CaptureWork that appends "note …", "cancel",
     * "fail …" or "finish" to told.
     */
    private val context = ContextProvider { _ ->
        object : CaptureWork {
            override fun note(message: String) { told += "note $message" }
            override fun cancel() { told += "cancel" }
            override fun fail(message: String) { told += "fail $message" }
            override fun finish() { told += "finish" }
        }
    }

    /**
     * With no words the launch is a "group" with no executable, which no kind accepts. Otherwise
     * the first word is the executable and the rest are its arguments. The runner is named after
     * the executable, or after the toolchain when there is none.
     */
    private fun runner(toolchain: String, vararg words: String, cwd: String = ".") = InstrumentedRunner(
        words.firstOrNull() ?: toolchain, tools,
        RunConfigurationRequest("R", toolchain, cwd, Launch(if (words.isEmpty()) "group" else "executable", executable = words.firstOrNull(), args = words.drop(1))),
    )

    /** Maven Central for the agent jar: its bytes, a sha256 file saying [sha256], and 404 for the sha512. */
    private fun <T> maven(jar: ByteArray, sha256: String, block: (JavaAgentInstaller) -> T): T {
        // Port 0 lets the system pick a free port, which is read back through server.address when
        // the repository URI is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                path.endsWith("/opentelemetry-javaagent-2.0.0.jar") -> jar
                // Serves a checksum file in the "hash  filename" layout; the hash is whatever the
                // test passes, so a mismatch can be staged.
                path.endsWith(".jar.sha256") -> "$sha256  opentelemetry-javaagent-2.0.0.jar".toByteArray()
                else -> null
            }
            // Any other path, the sha512 file included, gets 404 with length -1, which tells
            // HttpServer to send no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
        try {
            val repo = URI.create("http://127.0.0.1:${server.address.port}/maven2/")
            return block(JavaAgentInstaller(tools, "2.0.0", repo, HttpClient.newHttpClient(), context))
        } finally {
            // The server is stopped even when the install throws, since the checksum test expects
            // an exception out of block.
            server.stop(0)
        }
    }

    @Test
    fun `the Java agent is downloaded from the repository and kept in the tools folder`() {
        val jar = "agent bytes".toByteArray()
        // Hashing the very bytes that are served makes the published checksum match.
        val sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar))
        val status = maven(jar, sha256) { runBlocking { it.installFor(listOf(runner("maven", "mvn")), "/ws") } }
        assertTrue(status.installed)
        assertEquals(tools.resolve("java-2.0.0/opentelemetry-javaagent.jar").toString(), status.path)
        assertEquals("agent bytes", Files.readString(Path.of(status.path!!)))
        // A good install reports exactly one note and neither finishes nor fails the work.
        assertEquals(listOf("note Installed for trace captures."), told)
    }

    @Test
    fun `a Java agent that does not match its published checksum is refused and nothing is kept`() {
        val error = assertFailsWith<CaptureException> {
            // 64 hex characters have the shape of a SHA-256 hash but do not match the served
            // bytes.
            maven("tampered".toByteArray(), "ab".repeat(32)) { runBlocking { it.installFor(listOf(runner("maven", "mvn")), "/ws") } }
        }
        assertEquals(502, error.statusCode)
        // The failure is told to the work once, with the same message as the thrown exception.
        assertEquals(listOf("fail ${error.message}"), told)
        // Neither the jar nor its version folder is left behind.
        assertEquals(emptyList<Path>(), tools.listDirectoryEntries())
    }

    @Test
    fun `the pinned Node packages are installed by npm into the tools folder`() {
        val commands = CopyOnWriteArrayList<List<String>>()
        // The fake records each command and writes the register files under the folder that
        // follows --prefix, as npm would.
        val npm = ProcessRunner { command, _, _, _ ->
            commands += command
            nodeModules(Path.of(command[command.indexOf("--prefix") + 1]))
            ProcessOutcome(0, "added 120 packages")
        }
        // npm is found through the lambda, and its path must become the first word of the command.
        val node = NodeInstrumentation(tools, versions, npm, { Path.of("/usr/bin/npm") }, context)
        val status = runBlocking { node.installFor(listOf(runner("node", "node", "app.js")), "/ws") }
        assertTrue(status.installed)
        assertEquals(tools.resolve("node-0.1.0").toString(), status.path)
        assertEquals("/usr/bin/npm", commands.single().first())
        assertTrue(commands.single().containsAll(listOf("@opentelemetry/auto-instrumentations-node@0.1.0", "@opentelemetry/sdk-node@0.2.0")))
    }

    @Test
    fun `a Node install that another process finished meanwhile is kept`() {
        // Besides its own prefix, the fake also fills the final node-0.1.0 folder, as if another
        // install had finished there first.
        val npm = ProcessRunner { command, _, _, _ ->
            nodeModules(Path.of(command[command.indexOf("--prefix") + 1]))
            nodeModules(tools.resolve("node-0.1.0"))
            ProcessOutcome(0, "")
        }
        val node = NodeInstrumentation(tools, versions, npm, { Path.of("/usr/bin/npm") }, context)
        assertTrue(runBlocking { node.installFor(listOf(runner("node", "node", "app.js")), "/ws") }.installed)
        // The folder that was already there is kept and the staging prefix is gone, so tools holds
        // one entry.
        assertEquals(listOf("node-0.1.0"), tools.listDirectoryEntries().map { it.name })
    }

    /** What npm leaves in [prefix]: the register entry of the auto-instrumentations package. */
    private fun nodeModules(prefix: Path) {
        val pkg = prefix.resolve("node_modules/@opentelemetry/auto-instrumentations-node")
        Files.createDirectories(pkg.resolve("build/src"))
        Files.writeString(pkg.resolve("package.json"), """{"exports": {"./register": "./build/src/register.js"}}""")
        Files.writeString(pkg.resolve("build/src/register.js"), "")
    }

    @Test
    fun `the Python distro and exporter are installed by each runner's pip, once per Python version`() {
        val targets = CopyOnWriteArrayList<String>()
        // The fake answers three kinds of command. A version probe, whose last argument reads
        // sys.version_info, gets 3.12 for python3.12 and 3.11 otherwise. A bootstrap prints one
        // extra requirement. A pip install with --target has its folder and package words
        // recorded.
        val pip = ProcessRunner { command, _, _, _ ->
            when {
                "sys.version_info" in command.last() -> ProcessOutcome(0, if (command[0] == "python3.12") "3.12" else "3.11")
                command.any { "bootstrap" in it } -> ProcessOutcome(0, "opentelemetry-instrumentation-urllib==0.3b0")
                else -> {
                    val target = Path.of(command[command.indexOf("--target") + 1])
                    val packages = command.drop(command.indexOf("--target") + 2).joinToString(" ")
                    // Installs go to a staging folder whose name starts with a dot; any ".part"
                    // suffix is trimmed so the recorded name stays fixed.
                    targets += "${command[0]} ${target.name.substringBefore(".part")}: $packages"
                    // The fake writes the sitecustomize.py that a finished distro install leaves
                    // behind.
                    Files.createDirectories(target.resolve("opentelemetry/instrumentation/auto_instrumentation"))
                    Files.writeString(target.resolve("opentelemetry/instrumentation/auto_instrumentation/sitecustomize.py"), "")
                    ProcessOutcome(0, "")
                }
            }
        }
        val python = PythonInstrumentation(tools, versions, pip, context)
        // a.py and b.py both run python3, so three runners need only two Python versions.
        val runners = listOf(runner("python", "python3", "a.py"), runner("python", "python3", "b.py"), runner("python", "python3.12", "c.py"))
        assertTrue(runBlocking { python.installFor(runners, "/ws") }.installed)
        assertEquals(setOf("python-0.3b0-py3.11", "python-0.3b0-py3.12"), tools.listDirectoryEntries().map { it.name }.toSet())
        val base = "opentelemetry-distro==0.3b0 opentelemetry-exporter-otlp-proto-http==1.3.0"
        // Each version gets two installs in order: first the distro and exporter, then an
        // --upgrade of both plus what bootstrap printed. The shared python3 is installed once, not
        // twice.
        assertEquals(listOf(
            "python3 .python-0.3b0-py3.11: $base", "python3 .python-0.3b0-py3.11: --upgrade $base opentelemetry-instrumentation-urllib==0.3b0",
            "python3.12 .python-0.3b0-py3.12: $base", "python3.12 .python-0.3b0-py3.12: --upgrade $base opentelemetry-instrumentation-urllib==0.3b0",
        ), targets)
    }

    @Test
    fun `each kind accepts its own runners, and no kind a group`() {
        val registry = InstrumentRegistry.createDefault(tools, context)
        // A kind matches on the toolchain or on the executable. With toolchain "x" the executable
        // decides: java, ./gradlew, npx, uvicorn, go and cargo each pick a kind, while rustc, a
        // ruby toolchain and a group match nothing.
        val expected = mapOf(
            runner("maven", "./run.sh") to "java", runner("x", "java", "-jar", "app.jar") to "java", runner("x", "./gradlew", "run") to "java",
            runner("node", "bun") to "node", runner("x", "npx", "tsx", "a.ts") to "node",
            runner("python", "uv") to "python", runner("x", "/usr/bin/python3.11", "a.py") to "python", runner("x", "uvicorn", "app:app") to "python",
            runner("deno", "x") to "deno", runner("x", "go", "run", ".") to "go", runner("x", "cargo", "run") to "rust",
            runner("x", "rustc", "a.rs") to null, runner("ruby", "ruby") to null, runner("node") to null,
        )
        // Compares the ids in map order, so each runner's expected kind lines up with what findFor
        // returned.
        assertEquals(expected.map { it.value }, expected.keys.map { registry.findFor(it)?.id })
    }

    @Test
    fun `buildEnvironment adds each kind's variables and keeps the person's`() {
        // An empty jar at the pinned path is enough for the Java kind to build its options.
        val jar = Files.createDirectories(tools.resolve("java-2.0.0")).resolve("opentelemetry-javaagent.jar").also { Files.writeString(it, "") }
        val java = JavaAgentInstaller(tools, "2.0.0", context = context).buildEnvironment(runner("maven", "mvn"), mapOf("JAVA_TOOL_OPTIONS" to "-Xmx1g", "OTEL_SERVICE_NAME" to "mine"))
        // The result holds only the variables to set. JAVA_TOOL_OPTIONS gets the agent appended
        // after the person's -Xmx1g, and the metrics and logs exporters are turned off.
        // OTEL_SERVICE_NAME is left out because the person already set it.
        assertEquals(mapOf("JAVA_TOOL_OPTIONS" to "-Xmx1g -javaagent:$jar", "OTEL_METRICS_EXPORTER" to "none", "OTEL_LOGS_EXPORTER" to "none"), java)

        val hook = Files.createDirectories(tools.resolve("node-0.1.0/node_modules/@opentelemetry/instrumentation")).resolve("hook.mjs").also { Files.writeString(it, "") }
        val register = Files.createDirectories(tools.resolve("node-0.1.0/node_modules/@opentelemetry/auto-instrumentations-node/build/src")).resolve("register.js")
        // From build/src/register.js, ../../package.json resolves to the package root's
        // package.json.
        Files.writeString(register.resolveSibling("../../package.json"), "{}")
        Files.writeString(register, "")
        Files.writeString(tools.resolve("package.json"), """{"type": "module"}""")
        val node = NodeInstrumentation(tools, versions, contextProvider = context).buildEnvironment(runner("node", "node", "a.js"), mapOf("NODE_OPTIONS" to "--inspect"))
        // The person's NODE_OPTIONS come first, then --require of the register file, then the
        // loader given as the file URI of hook.mjs.
        assertEquals("--inspect --require $register --experimental-loader=${hook.toUri()}", node["NODE_OPTIONS"])
        // No service name was given, so it comes from the runner built with "R", which arrives as
        // "r".
        assertEquals("r", node["OTEL_SERVICE_NAME"])

        val site = Files.createDirectories(tools.resolve("python-0.3b0-py3.11/opentelemetry/instrumentation/auto_instrumentation"))
        Files.writeString(site.resolve("sitecustomize.py"), "")
        // The fake process answers every call with 3.11, so the py3.11 folder is picked.
        val python = PythonInstrumentation(tools, versions, { _, _, _, _ -> ProcessOutcome(0, "3.11") }, context)
            .buildEnvironment(runner("python", "python3", "a.py"), mapOf("PYTHONPATH" to "/mine"))
        // PYTHONPATH lists the auto_instrumentation folder, then the install root three levels
        // above it, then the person's /mine, joined with the platform separator.
        assertEquals(listOf(site, site.parent.parent.parent, Path.of("/mine")).joinToString(File.pathSeparator), python["PYTHONPATH"])
        assertEquals("otlp_proto_http", python["OTEL_TRACES_EXPORTER"])

        assertEquals("true", DenoInstrumentation().buildEnvironment(runner("deno", "deno"), emptyMap())["OTEL_DENO"])
        // A value the person set is not overridden, so OTEL_DENO is absent from the result rather
        // than set to "true".
        assertEquals(null, DenoInstrumentation().buildEnvironment(runner("deno", "deno"), mapOf("OTEL_DENO" to "false"))["OTEL_DENO"])
    }

    @Test
    fun `a failed command says why from its own output, and is refused with 502, or 504 when it timed out`() {
        // why() keeps the npm ERR! lines joined by spaces and drops the rest.
        assertEquals("npm ERR! code E404 npm ERR! 404 Not Found", ProcessOutcome(1, "npm ERR! code E404\nnpm ERR! 404 Not Found\nlog at x").why())
        // Without such lines it takes the last non-blank line, trimmed.
        assertEquals("last words", ProcessOutcome(1, "first\n  last words  \n\n").why())
        // With no output at all it names the exit code.
        assertEquals("it exited with 3", ProcessOutcome(3, "").why())
        // A timeout wins over whatever the output says.
        assertEquals("it did not finish in time", ProcessOutcome(-1, "ERROR: x", timedOut = true).why())
        val timeout = ProcessOutcome(-1, "", timedOut = true).refusal("installing", "Try again.")
        // A timeout gives 504 and appends the reason to the hint.
        assertEquals(504 to "Try again. It did not finish in time.", timeout.statusCode to timeout.message)
        val failed = ProcessOutcome(1, "").refusal("installing", "Try again.")
        // Any other failure gives 502 with the hint alone; the action word "installing" appears in
        // neither message.
        assertEquals(502 to "Try again.", failed.statusCode to failed.message)
    }
}
