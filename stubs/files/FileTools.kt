// Stand-in for the app's own file tools, which the app hands to the observability agent and which
// are not in this code: glob, grep and read_file over the open folder, read-only.
package stubs.files

import app.observe.AgentTool
import app.observe.JsonArgs
import app.observe.ToolArgumentException
import app.observe.ToolContext
import app.observe.ToolOutput
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.util.regex.PatternSyntaxException
import kotlin.io.path.relativeTo
import tools.jackson.databind.JsonNode

/** The three file tools over [root], the open folder. */
fun fileTools(root: Path): List<AgentTool> = listOf(GlobTool(root), GrepTool(root), ReadFileTool(root))

/** The files under [root] whose relative path matches [pattern] (a leading `**` also matches the top), sorted. */
private fun matchingFiles(root: Path, pattern: String): List<String> {
    val matchers: List<PathMatcher> = try {
        listOf(pattern, pattern.removePrefix("**/")).distinct().map { FileSystems.getDefault().getPathMatcher("glob:$it") }
    } catch (e: PatternSyntaxException) {
        throw ToolArgumentException("$pattern is not a glob pattern: ${e.description}.", "write it like **/*.go.")
    }
    return Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.map { it.relativeTo(root) }
            .filter { path -> matchers.any { it.matches(path) } }.map { it.toString() }.sorted().toList()
    }
}

class GlobTool(private val root: Path) : AgentTool {
    override val name = "glob"
    override val readOnly = true
    override val title = "Finding files"
    override val description = "The open folder's files whose path relative to it matches a glob pattern, sorted."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("pattern", "A glob pattern, like **/*.go or src/main.rs.")
        .required("pattern").build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
        val pattern = JsonArgs.string(args, "pattern")
            ?: throw ToolArgumentException("pattern is required.", "give a glob pattern like **/*.go.")
        val files = matchingFiles(root, pattern)
        if (files.isEmpty()) return ToolOutput("No file matches $pattern.", "none")
        return ToolOutput(files.joinToString("\n"), "${files.size} files")
    }
}

class GrepTool(private val root: Path) : AgentTool {
    override val name = "grep"
    override val readOnly = true
    override val title = "Searching files"
    override val description =
        "The lines of the open folder's files (those matching glob, or all) that match a regular expression, as path:line: text."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("pattern", "A regular expression.")
        .addStringProperty("glob", "Search only the files matching this glob pattern; all files when left out.")
        .required("pattern").build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
        val pattern = JsonArgs.string(args, "pattern")
            ?: throw ToolArgumentException("pattern is required.", "give a regular expression like ListenAndServe.")
        val regex = try {
            Regex(pattern)
        } catch (e: PatternSyntaxException) {
            throw ToolArgumentException("$pattern is not a regular expression: ${e.description}.", "escape special characters with \\.")
        }
        val lines = matchingFiles(root, JsonArgs.string(args, "glob") ?: "**").flatMap { path ->
            String(Files.readAllBytes(root.resolve(path))).lines().mapIndexedNotNull { index, line ->
                "$path:${index + 1}: $line".takeIf { regex.containsMatchIn(line) }
            }
        }
        if (lines.isEmpty()) return ToolOutput("No line matches $pattern.", "none")
        return ToolOutput(lines.joinToString("\n"), "${lines.size} lines")
    }
}

class ReadFileTool(private val root: Path) : AgentTool {
    override val name = "read_file"
    override val readOnly = true
    override val title = "Reading a file"
    override val description = "The text of one file of the open folder, by its path relative to the folder."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file's path relative to the open folder, like main.go.")
        .required("path").build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
        val path = JsonArgs.string(args, "path")
            ?: throw ToolArgumentException("path is required.", "glob finds the folder's files.")
        val file = root.resolve(path).normalize()
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            throw ToolArgumentException("$path is not a file of the open folder.", "glob finds the folder's files.")
        }
        return ToolOutput(String(Files.readAllBytes(file)), path)
    }
}
