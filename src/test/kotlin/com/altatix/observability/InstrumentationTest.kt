/*
 * Runs instrumentation commands through SessionFixture against six runners, one per toolchain, and
 * a tools folder that installed() fills with a fake Java agent and Node register file. The tests
 * cover listing kinds, the install card or text, getting one kind and the checks on the code-setup
 * card. They also cover a capture in which real launches print their environment and the Node
 * register file posts spans back.
 */
package com.altatix.observability

import com.altatix.observability.instrument.InstrumentVersions
import io.opentelemetry.proto.trace.v1.Span.SpanKind.SPAN_KIND_SERVER
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The instrumentation jobs from the start, over a tools folder where the Java agent and the Node packages lie ready. */
class InstrumentationTest {
    /**
     * The pinned versions, so the folder names here match the ones the code looks up.
     */
    private val pins = InstrumentVersions.PINNED
    /**
     * ${'$'} puts a literal $ in the raw string, so the shell expands JAVA_TOOL_OPTIONS or
     * OTEL_DENO at run time and the echo shows what the launch got.
     */
    private val runners = """[
        {"id": "orders", "name": "Orders", "toolchain": "maven", "launch": {"mode": "shell", "command": "echo java=${'$'}JAVA_TOOL_OPTIONS"}, "env": {"JAVA_TOOL_OPTIONS": "-Xmx256m"}},
        {"id": "web", "name": "Web", "toolchain": "node", "launch": {"mode": "shell", "command": "node app.js"}, "env": {"NODE_OPTIONS": "--no-warnings"}},
        {"id": "shop", "name": "Shop", "toolchain": "python", "launch": {"mode": "executable", "executable": "python3", "args": ["app.py"]}},
        {"id": "edge", "name": "Edge", "toolchain": "deno", "launch": {"mode": "shell", "command": "echo deno=${'$'}OTEL_DENO"}},
        {"id": "api", "name": "Api", "toolchain": "go", "launch": {"mode": "shell", "command": "go run ."}},
        {"id": "core", "name": "Core", "toolchain": "cargo", "launch": {"mode": "shell", "command": "cargo run"}}
    ]"""
    private val tools: Path = Files.createTempDirectory("tools")

    /** The agent jar, and a Node register file that sends the spans in spans.bin to the capture as the real one would. */
    private fun installed(): Path {
        // Only the jar's presence at the pinned path is relied on here.
        Files.createDirectories(tools.resolve("java-${pins.java}"))
        Files.writeString(tools.resolve("java-${pins.java}/opentelemetry-javaagent.jar"), "jar")
        val node = Files.createDirectories(tools.resolve("node-${pins.nodeAuto}/node_modules/@opentelemetry/auto-instrumentations-node/build/src"))
        // Writes the package.json at the package root, two levels above build/src.
        Files.writeString(node.resolve("../../package.json"), "{}")
        Files.writeString(node.resolve("register.js"), """
            const [k, v] = process.env.OTEL_EXPORTER_OTLP_TRACES_HEADERS.split('=');
            require('http').request(process.env.OTEL_EXPORTER_OTLP_TRACES_ENDPOINT, {method: 'POST',
              headers: {[k]: v, 'content-type': 'application/x-protobuf'}}).end(require('fs').readFileSync(__dirname + '/spans.bin'));
        """)
        // Returns build/src, where a test puts spans.bin beside register.js for its __dirname
        // read.
        return node
    }

    @Test
    fun `list_instrumentation gives one line per kind in the registry's order`() {
        // Installing before the session starts lets java and node read as installed.
        installed()
        SessionFixture(runners, tools = tools).use { ws ->
            val text = ws.run("list_instrumentation {}")
            assertContains(text, "- `java` Java (zero-code) for orders: installed (${pins.java})")
            assertContains(text, "- `node` Node.js (zero-code) for web: installed (${pins.nodeAuto})")
            // Python stays not installed and shows the version it pins.
            assertContains(text, "- `python` Python (zero-code) for shop: not installed (pins ${pins.pythonDistro})")
            assertContains(text, "- `rust` Rust (code) for core: the program sets up OpenTelemetry in its code")
            // The JSON call lists every kind, the code-mode ones included.
            assertEquals(listOf("java", "node", "python", "deno", "go", "rust"), ws.json("listInstrumentations").toList().map { it["id"].asString() })
        }
    }

    @Test
    fun `show_observe_instrument gives a card for a kind not installed, text for one installed, and refuses the rest`() = SessionFixture(runners, tools = tools).use { ws ->
        val card = ws.json("""show_observe_instrument {"id": "java", "why": "orders"}""")["widget"]
        // Before the install, the call yields a widget card that carries the kind's id.
        assertEquals("observe_instrument", card["type"].asString())
        assertEquals("java", card["payload"]["id"].asString())
        // Installing inside the same session changes the answer, so the state is read at call
        // time.
        installed()
        assertContains(ws.run("""show_observe_instrument {"id": "java", "why": "orders"}"""), "already installed; captured launches of orders")
        // A code-mode kind and a kind that no runner needs are answered with text instead of a
        // card.
        assertContains(ws.run("""show_observe_instrument {"id": "go", "why": "api"}"""), "Go is set up in code, not installed.")
        assertContains(ws.run("""show_observe_instrument {"id": "ruby", "why": "x"}"""), "No runner in this folder needs `ruby`")
    }

    @Test
    fun `getInstrumentation gives an installed kind with its runners and refuses the code-mode ones`() {
        installed()
        SessionFixture(runners, tools = tools).use { ws ->
            val java = ws.json("""getInstrumentation {"id": "java"}""")
            assertEquals(listOf("orders"), java["runners"].toList().map { it.asString() })
            assertEquals(tools.resolve("java-${pins.java}/opentelemetry-javaagent.jar").toString(), java["path"].asString())
            // Deno reports installed with nothing written to tools for it.
            assertTrue(ws.json("""getInstrumentation {"id": "deno"}""")["installed"].asBoolean())
            // Code-mode kinds are refused with 400 and the reason.
            assertEquals("error 400: Rust has nothing to install: the program sets up OpenTelemetry in its code.", ws.run("""getInstrumentation {"id": "rust"}"""))
        }
    }

    @Test
    fun `show_observe_code_setup gives the card for 1 to 4 files inside the folder, each with a snippet`() = SessionFixture(runners).use { ws ->
        val card = ws.json("""show_observe_code_setup {"toolchain": "go", "why": "api", "files": [{"path": "main.go", "snippet": "// in main\notel.SetTracerProvider(tp)"}]}""")
        // A valid card echoes each file's path and needs no tools folder.
        assertEquals("main.go", card["widget"]["payload"]["files"][0]["path"].asString())
        // Paths must stay inside the open folder.
        assertContains(ws.run("""show_observe_code_setup {"toolchain": "rust", "why": "x", "files": [{"path": "../main.rs", "snippet": "x"}]}"""), "not inside the open folder")
        assertContains(ws.run("""show_observe_code_setup {"toolchain": "rust", "why": "x", "files": [{"path": "src/main.rs"}]}"""), "src/main.rs needs a snippet")
        // Five files is one over the limit of four.
        val five = (1..5).joinToString { """{"path": "f$it.rs", "snippet": "x"}""" }
        assertContains(ws.run("""show_observe_code_setup {"toolchain": "rust", "why": "x", "files": [$five]}"""), "Give 1 to 4 files.")
    }

    @Test
    fun `an instrumented capture gives each launch its kind's variables, keeps the person's, and receives the spans`() = SessionFixture(runners, tools = tools).use { ws ->
        val register = installed()
        val trace = "0af7651916cd43dd8448eb211c80319c"
        // The spans that the register file will post come from service web.
        Files.write(register.resolve("spans.bin"), Spans.export("web" to listOf(Spans.span(trace, "b7ad6b7169203331", null, "GET /", 1_000, 5_000, SPAN_KIND_SERVER))).toByteArray())
        // app.js prints NODE_OPTIONS, so the launch's environment can be checked.
        Files.writeString(ws.folder.resolve("app.js"), "console.log('node=' + process.env.NODE_OPTIONS)")
        val id = "0b6f5a3e-1c2d-4e5f-8a9b-0c1d2e3f4a5b"
        // Five runners ask for instrumentation in one capture.
        val started = ws.json("""startRunnerCapture {"request": {"id": "$id", "runnerIds": ["orders", "web", "shop", "edge", "api"], "instrument": true}}""")
        // Only the kinds ready to attach are instrumented, listed alphabetically. shop's Python is
        // not installed and api's Go is set up in code, so neither appears.
        assertEquals(listOf("edge", "orders", "web"), started["instrumented"].toList().map { it.asString() })
        for (runner in listOf("orders", "web", "edge")) {
            // Each run waits for its exit line before the next one starts.
            ws.run("run $runner")
            ws.awaitPrinted { it == "[$runner] exited 0" }
        }
        // The person's -Xmx256m stays first and the agent follows.
        assertContains(ws.printed, "[orders] java=-Xmx256m -javaagent:${tools.resolve("java-${pins.java}/opentelemetry-javaagent.jar")}")
        assertContains(ws.printed, "[web] node=--no-warnings --require ${register.resolve("register.js")}")
        // Deno gets OTEL_DENO=true because its runner set none.
        assertContains(ws.printed, "[edge] deno=true")
        // All five runners belong to the capture, and the one span came from web's register file.
        assertContains(ws.run("list_captures {}"), "receiving, runner-otlp of api, edge, orders, shop, web: 1 spans")
    }
}
