/*
 * Fetches the folder's instrumentation entries from the capture service and turns them into text
 * for the agent. An empty result gets a fixed reply with a hint; otherwise each entry becomes one
 * bullet line under a header. Each line states the entry's state, the runners it applies to and
 * any problem.
 */
package app.observe

import com.altatix.client.observability.InstrumentationView
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Tells the agent what instrumentation each runner of this folder needs and whether it is
 * installed.
 */
class ListInstrumentationTool(private val host: CaptureService) : AgentTool {
    override val name = "list_instrumentation"
    override val title = "Checking instrumentation"
    override val description =
        "For the folder's runners: which instrumentation each needs (Java agent, Node.js, Python, " +
            "Deno: zero-code, installed once and given to each captured launch; Go, Rust: set up in " +
            "the program's code), whether it is installed, its pinned version, and what stops it."
    /**
     * An empty object schema, so the tool takes no arguments.
     */
    override val schema = JsonObjectSchema.builder().build()

    override suspend fun execute(arguments: JsonNode, ctx: ToolContext): ToolOutput {
        val list = host.runInFolder { api, folder -> api.listInstrumentations(folder) }
        if (list.isEmpty()) {
            return ToolOutput(
                "No saved runner here is a kind the app can instrument " +
                    "(Java, Node.js, Python, Deno, Go, Rust).",
                "none",
                hint = "say which runner should be traced, or have the person save one in the Run panel.",
            )
        }
        // The display text counts the entries, not the runners they cover.
        val text = list.joinToString("\n", prefix = "Instrumentation for this folder's runners:\n") { describe(it) }
        return ToolOutput(text, display = "${list.size} kinds")
    }

    private fun describe(instrumentation: InstrumentationView): String {
        val kinds = instrumentation.id
        // Mode "code" is checked first, so for those entries the installed flag is never read.
        val state = when {
            instrumentation.mode == "code" ->
                "the program sets up OpenTelemetry in its code; propose it with show_observe_code_setup"

            // A version of "1.2" gives "installed (1.2)", and a null version gives just
            // "installed".
            instrumentation.installed ->
                "installed${instrumentation.version?.let { " ($it)" } ?: ""}; captured launches get it automatically"

            else ->
                "not installed (pins ${instrumentation.version}); propose show_observe_instrument"
        }
        // The problem suffix is added only when a problem is present.
        val problem = instrumentation.problem?.let { ". Problem: $it" } ?: ""
        return "- `$kinds` ${instrumentation.label} (${instrumentation.mode}) for " +
            "${instrumentation.runners.joinToString()}: $state$problem"
    }
}
