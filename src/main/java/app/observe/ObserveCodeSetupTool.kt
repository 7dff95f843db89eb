/*
 * Validates a model's proposed OpenTelemetry setup for a Go or Rust program and turns it into a
 * card whose snippets the person applies. execute checks the toolchain and requires an open
 * folder. It then checks each file entry for a path inside that folder and a non-blank snippet,
 * and only after that checks how many entries there are. Any failed check ends the call with a
 * ToolArgumentException. The accepted path and snippet pairs go into the widget payload, and the
 * hint tells the model to stop after showing the card.
 */
package app.observe

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.nio.file.Path

/**
 * Puts a card in the chat with the OpenTelemetry snippets a Go or Rust program adds to its own
 * code, one per file, for the person to apply.
 */
class ObserveCodeSetupTool(private val service: CaptureService) : AgentTool {
    override val name = "show_observe_code_setup"
    override val title = "Proposing OpenTelemetry setup in code"
    override val description =
        "Put a card in the chat with the OpenTelemetry setup a Go or Rust program adds to " +
            "its own code: for each file, the snippet to add, which the person applies. Read " +
            "the files first; keep it minimal (tracer provider with the OTLP HTTP exporter " +
            "reading the OTEL_ environment, and the HTTP middleware)."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "toolchain",
            JsonEnumSchema.builder().enumValues("go", "rust").build(),
        )
        .addStringProperty("why", "One sentence: what it sets up and where.")
        .addProperty(
            "files",
            JsonArraySchema.builder()
                .description("1–4 files: path relative to the folder, and the snippet to add there.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("path", "Relative path: main.go, src/main.rs, Cargo.toml.")
                        .addStringProperty("snippet", "The code to add, with a comment saying where it goes.")
                        .required("path", "snippet")
                        .build(),
                )
                .build(),
        )
        .required("toolchain", "why", "files")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        val toolchain = JsonArgs.string(args, "toolchain")
        // A missing toolchain reads as null and fails here, as does any value other than the two
        // names, whatever the schema declared.
        if (toolchain != "go" && toolchain != "rust") throw ToolArgumentException("toolchain is go or rust.")
        // This folder path is both the root every file path is checked against and the root sent
        // to the card.
        val root = service.folderPath ?: throw ToolArgumentException("No folder is open.")
        // A missing or non-array files value becomes an empty list, which the count check below
        // rejects.
        val files = args["files"]?.takeIf { it.isArray }?.toList().orEmpty().map { node ->
            val path = JsonArgs.string(node, "path") ?: throw ToolArgumentException("Each file needs a path.")
            // The snippet must be a JSON string with visible text: a number, a missing value or
            // blank text throws, and the message names the path.
            val snippet = node["snippet"]?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
                ?: throw ToolArgumentException("$path needs a snippet.")
            // Each path has to be relative and stay inside the open folder.
            if (Path.of(path).isAbsolute || !Path.of(root).resolve(path).normalize().startsWith(Path.of(root))) {
                throw ToolArgumentException("$path is not inside the open folder.", "give paths relative to it.")
            }
            mapOf("path" to path, "snippet" to snippet)
        }
        // The count is checked after every entry has passed, so five valid files are all validated
        // and only then rejected. Zero files, from an absent array, also fails here.
        if (files.size !in 1..4) throw ToolArgumentException("Give 1 to 4 files.")
        return ToolOutput(
            text = "The person now sees the setup for ${files.joinToString { it.getValue("path") }} to apply.",
            display = "$toolchain setup",
            widget = WidgetResponse(
                id = CardIds.next(ctx),
                type = "observe_code_setup",
                title = "Add OpenTelemetry to the code",
                payload = mapOf(
                    "root" to root,
                    "why" to JsonArgs.string(args, "why"),
                    "toolchain" to toolchain,
                    "files" to files,
                ),
            ),
            hint = "stop here: after applying it they start a capture and run the program again.",
        )
    }
}
