package com.altatix.observability

import app.observe.CaptureException
import app.observe.ContextProvider
import app.observe.DiagnosticsReport
import app.observe.DiscoveryService
import app.observe.InstrumentRegistry
import app.observe.ObservabilityAgent
import app.observe.ObservabilityApi
import app.observe.ProcessClient
import app.observe.RunnerScanner
import app.observe.RunnerTools
import app.observe.ToolArgumentException
import app.observe.ToolContext
import com.altatix.client.Json
import com.altatix.client.observability.DiscoveredRunner
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.observability.chat.ObserveRunner
import com.altatix.process.ProcessSpec
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.jvm.javaType
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.files.fileTools
import stubs.kube.KubeStandIn
import stubs.xray.XRayStandIn
import tools.jackson.databind.JsonNode

/**
 * The start: opens the workspace given as the argument and reads typed commands until the end of
 * input, standing in for the chat model and the app's screens, which are not in this code.
 *
 * Settings, from the environment: OBSERVE_TOOLS, the folder instrumentation is installed in
 * (~/.observability/tools when unset); OBSERVE_KUBE_FILE, the Kubernetes stand-in's file;
 * OBSERVE_XRAY_FILE, the X-Ray stand-in's file.
 */
fun main(args: Array<String>) {
    val root = Path.of(args.singleOrNull() ?: error("Usage: observability <workspace folder>"))
    val tools = System.getenv("OBSERVE_TOOLS")?.let(Path::of)
        ?: Path.of(System.getProperty("user.home"), ".observability", "tools")
    val session = ObservabilitySession(
        root, tools,
        KubeStandIn(System.getenv("OBSERVE_KUBE_FILE")?.let(Path::of)),
        XRayStandIn(System.getenv("OBSERVE_XRAY_FILE")?.let(Path::of)),
    )
    runBlocking {
        for (line in generateSequence(::readLine)) session.run(line)
        session.close()
    }
}

/**
 * One open workspace with the program's parts joined: DefaultObservability over the saved runners,
 * the instrumentations in [tools] and the stand-ins, and the ObservabilityAgent on it.
 *
 * - `<tool> <JSON arguments>` runs an agent tool and prints its answer and card as JSON.
 * - `<ObservabilityApi method> <JSON arguments>` calls that method for the workspace and prints
 *   the result as JSON; a flow (streamCaptureTicks) is held in the background and prints each tick.
 * - `run <runner id>` launches a saved runner as the Run panel does, and prints its output.
 * - `diagnostics` prints the diagnostics report.
 */
internal class ObservabilitySession(
    folder: Path,
    tools: Path,
    kube: KubeStandIn,
    xray: XRayStandIn,
    private val print: (String) -> Unit = ::println,
) {
    val root: Path = folder.toAbsolutePath().normalize()
    private val runners = SavedRunners(root.resolve(".observability").resolve("runners.json"))
    private val notifier = ContextProvider.default()
    val observability = DefaultObservability(
        currentRoot = { root },
        databaseFile = { it.resolve(".observability").resolve("traces.db") },
        eligibleRunners = { runners.load().filter { it.launch.mode != "group" }.map { it.id }.toSet() },
        notifier = notifier,
        tunnels = kube,
        configurations = { workspace -> runners.load().map { RunConfigurationResponse(it.id, workspace.toString(), it.definition) } },
        instrumenters = InstrumentRegistry.createDefault(tools, notifier),
        xray = xray,
        directory = object : DiscoveryService {
            override suspend fun discoverRunners(root: Path) = runners.scan().mapNotNull { runner ->
                RunnerTools.detectInstrumentation(runner)?.let { DiscoveredRunner(runner.id, runner.name, it) }
            }
            override suspend fun discoverClusters() = kube.clusters()
            override suspend fun discoverAwsConnections() = xray.connections()
        },
    )
    val agent = ObservabilityAgent({ observability }, { root.toString() }, runners, kube, fileTools(root))
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var calls = 0

    /** Runs one typed command and prints what it gives, or why it was refused. */
    suspend fun run(line: String) {
        val command = line.trim().substringBefore(' ')
        if (command.isEmpty()) return
        try {
            val rest = line.trim().substringAfter(' ', "")
            val tool = agent.toolRegistry.find(command)
            when {
                command == "run" -> runners.launch(rest, root, observability, background, print)
                command == "diagnostics" -> print(DiagnosticsReport().also(observability::addDiagnostics).sections.toString())
                tool != null -> print(Json.mapper.writeValueAsString(tool.execute(readArguments(rest), ToolContext("${++calls}"))))
                else -> when (val result = callApi(observability, command, root.toString(), readArguments(rest))) {
                    is Flow<*> -> print("subscribed").also { background.launch { result.collect { print("tick $it") } } }
                    Unit -> print("ok")
                    else -> print(Json.mapper.writeValueAsString(result))
                }
            }
        } catch (e: ToolArgumentException) {
            print("error: ${e.message}" + (e.hint?.let { " Hint: $it" } ?: ""))
        } catch (e: CaptureException) {
            print("error ${e.statusCode}: ${e.message}")
        } catch (e: Exception) {
            print("error: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Stops what runs in the background, then closes the workspace. */
    suspend fun close() {
        background.cancel()
        observability.closeWorkspace()
    }
}

/** The JSON arguments of a command; none is an empty object. */
private fun readArguments(text: String): JsonNode = Json.mapper.readTree(text.ifBlank { "{}" })

/** Calls the ObservabilityApi method [name] of [api] for [root], its other parameters read by name from [arguments]. */
private suspend fun callApi(api: DefaultObservability, name: String, root: String, arguments: JsonNode): Any? {
    val method = DefaultObservability::class.declaredMemberFunctions
        .singleOrNull { it.name == name && ObservabilityApi::class.java.methods.any { m -> m.name == name } }
        ?: throw IllegalArgumentException("$name is neither a tool, an ObservabilityApi method nor run or diagnostics.")
    val values = method.parameters.mapNotNull { parameter ->
        val value = when (parameter.name) {
            null -> api
            "root" -> root
            else -> arguments.get(parameter.name)?.let { Json.mapper.treeToValue(it, Json.mapper.constructType(parameter.type.javaType)) }
        }
        when {
            value != null -> parameter to value
            parameter.isOptional -> null
            parameter.type.isMarkedNullable -> parameter to null
            else -> throw IllegalArgumentException("$name needs ${parameter.name}.")
        }
    }.toMap()
    return try {
        method.callSuspendBy(values)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

/** A runner saved in the workspace's runners file: its id, its definition and its environment. */
private data class SavedRunner(
    val id: String,
    val name: String,
    val toolchain: String,
    val cwd: String = ".",
    val launch: RunConfigurationRequest.Launch,
    val env: Map<String, String> = emptyMap(),
) {
    val definition get() = RunConfigurationRequest(name, toolchain, cwd, launch)

    /** The command as text, as the Run panel shows it. */
    val command get() = launch.command ?: listOfNotNull(launch.executable).plus(launch.args).joinToString(" ")
}

/** The runners saved in [file], and the launcher that runs them. */
private class SavedRunners(private val file: Path) : RunnerScanner {
    private val states = ConcurrentHashMap<String, String>()

    fun load(): List<SavedRunner> =
        if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile(), Array<SavedRunner>::class.java).toList() else emptyList()

    fun scan(): List<ObserveRunner> = load().map { runner ->
        ObserveRunner(
            runner.id, runner.name, runner.toolchain, runner.command, states[runner.id] ?: "not run",
            runner.launch.mode == "group", runner.env.filterKeys { it in ObserveRunner.SETTINGS },
        )
    }

    override suspend fun findRunners(root: Path): List<ObserveRunner> = scan()

    /** Starts runner [id] in the background with its environment and what the capture adds to it. */
    fun launch(id: String, root: Path, observability: DefaultObservability, scope: CoroutineScope, print: (String) -> Unit) {
        val runner = load().firstOrNull { it.id == id } ?: throw IllegalArgumentException("No saved runner $id.")
        require(runner.launch.mode != "group") { "$id is a group." }
        val env = runner.env + observability.enrichWithInstrumentation(
            RunConfigurationResponse(id, root.toString(), runner.definition), runner.env,
        )
        val command = if (runner.launch.mode == "shell") listOf("sh", "-c", runner.command)
        else listOfNotNull(runner.launch.executable) + runner.launch.args
        states[id] = "running"
        scope.launch {
            val code = runCatching {
                ProcessClient().run(ProcessSpec(command, root.resolve(runner.cwd), env), Duration.INFINITE) { print("[$id] ${it.text}") }
            }.getOrElse { -1 }
            states[id] = "exited $code"
            print("[$id] exited $code")
        }
        print("started $id")
    }
}
