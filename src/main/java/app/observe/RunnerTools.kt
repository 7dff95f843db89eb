package app.observe

import com.altatix.observability.chat.ObserveRunner
import tools.jackson.databind.JsonNode

/**
 * Assembly for the observability runner, and helpers its tools share.
 */
object RunnerTools {

    fun buildTools(service: CaptureService, scanner: RunnerScanner?): List<AgentTool> = listOf(
        ListObserveSourcesTool(service, scanner),
        TraceBackendsTool(service),
        ListBackendServicesTool(service),
        XRayFindServicesTool(service),
        KubeTracingDiagnosisTool(service),
        StartCaptureTool(service, scanner),
    )

    /** The strings in an arguments field, skipping anything that is not one. */
    fun readStringList(json: JsonNode, field: String): List<String> {
        // A missing, null or non-array field gives an empty list.
        val array = json.get(field)?.takeIf { it.isArray } ?: return emptyList()
        // Non-strings and blank strings are dropped, the rest trimmed: ["a ", 3, " "] gives ["a"].
        return array.mapNotNull { it.takeIf { n -> n.isString }?.asString()?.trim()?.takeIf(String::isNotBlank) }
    }

    /**
     * What already turns on OpenTelemetry instrumentation for the runner, from its
     * environment or its command, or null when nothing does.
     */
    internal fun detectInstrumentation(runner: ObserveRunner): String? {
        val env = runner.settings
        // The first match wins, and the environment is checked before the command.
        return when {
            env["NODE_OPTIONS"]?.contains("opentelemetry") == true ->
                "Node auto-instrumentation required through NODE_OPTIONS"
            env["JAVA_TOOL_OPTIONS"]?.contains("opentelemetry") == true ->
                "the OpenTelemetry Java agent through JAVA_TOOL_OPTIONS"
            env["OTEL_DENO"] == "true" ->
                "Deno's built-in OpenTelemetry (OTEL_DENO=true)"
            // This must precede the broader check below, which would also match this prefix.
            runner.command.trimStart().startsWith("opentelemetry-instrument") ->
                "Python's opentelemetry-instrument prefix"
            runner.command.contains("opentelemetry") ->
                "OpenTelemetry named in its command"
            else -> null
        }
    }
}
