/*
 * Decides which Java runs get tracing, downloads the OpenTelemetry javaagent once per version and
 * adds it to `JAVA_TOOL_OPTIONS`. `installFor` hands `downloadAgent` to a `TraceInstaller`. The
 * download path first picks a checksum with `findChecksum`, then streams the jar into a staging
 * directory from `AtomicDirectories` with `downloadInto`. The jar is checked against that checksum
 * as it streams. `install` and `buildEnvironment` only look at whether `agentJar` exists, so each
 * reflects the most recent successful download.
 */
package app.observe

import com.altatix.observability.instrument.InstrumentStatus
import com.altatix.observability.instrument.InstrumentVersions
import com.altatix.observability.instrument.InstrumentedRunner
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Zero-code mode for Java and Kotlin: the OpenTelemetry javaagent is added to `JAVA_TOOL_OPTIONS`
 * for Gradle, Maven and `java` runs, so the application itself needs no change.
 */
class JavaAgentInstaller(
    private val toolsDir: Path,
    private val version: String = InstrumentVersions.PINNED.java,
    private val repoUrl: URI = URI.create("https://repo1.maven.org/maven2/"),
    private val httpClient: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build(),
    context: ContextProvider = ContextProvider.default(),
) : Instrumentation {
    override val id: String = "java"
    override val label: String = "Java"
    override val mode: String = "zero-code"
    /**
     * Shares the caller's context and this label. It runs the download that `installFor` passes
     * in.
     */
    private val runner = TraceInstaller(context, label)
    /**
     * Each version gets its own folder, `toolsDir/java-<version>/opentelemetry-javaagent.jar`, so
     * changing `version` points at a new, initially missing jar.
     */
    val agentJar: Path get() = toolsDir.resolve("java-$version").resolve("opentelemetry-javaagent.jar")

    /**
     * Group runners are always refused. Otherwise one match is enough: a runner with program
     * `gradlew` is accepted whatever its toolchain is.
     */
    override fun accepts(instrumentedRunner: InstrumentedRunner): Boolean =
        !instrumentedRunner.group &&
            (instrumentedRunner.toolchain in buildToolNames || instrumentedRunner.program in launcherNames)

    /**
     * This never downloads anything; it only reports the jar's state, and `path` is null while the
     * jar is missing.
     */
    override suspend fun install(instrumentedRunners: List<InstrumentedRunner>): InstrumentStatus =
        InstrumentStatus(
            installed = Files.isRegularFile(agentJar),
            version = version,
            path = agentJar.toString().takeIf { Files.isRegularFile(agentJar) },
        )

    override suspend fun installFor(
        instrumentedRunners: List<InstrumentedRunner>,
        root: String,
    ): InstrumentStatus {
        // The download runs on the IO dispatcher inside `runInterruptible`, so cancelling the
        // coroutine interrupts the blocking HTTP calls.
        runner.install(
            root,
            alreadyInstalled = { Files.isRegularFile(agentJar) },
            installBlock = { runInterruptible(Dispatchers.IO) { downloadAgent() } },
        )
        // The status is read from disk after the installer returns, so it shows whether the jar
        // really exists.
        return install(instrumentedRunners)
    }

    override fun buildEnvironment(
        instrumentedRunner: InstrumentedRunner,
        env: Map<String, String>,
    ): Map<String, String> {
        // Without the jar, not even the base environment from `InstrumentEnvironment` is returned.
        if (!Files.isRegularFile(agentJar)) return emptyMap()
        // Entries on the right override those on the left. If `appendOption` gives null,
        // `listOfNotNull` adds no entry and the base environment is returned as it is.
        return InstrumentEnvironment.buildEnvironment(instrumentedRunner, env) +
            listOfNotNull(
                InstrumentEnvironment.appendOption(
                    env,
                    key = "JAVA_TOOL_OPTIONS",
                    option = "-javaagent:${InstrumentEnvironment.quoteIfNeeded(agentJar.toString())}",
                    marker = "opentelemetry-javaagent",
                ),
            )
    }

    private fun downloadAgent() {
        val asset = "opentelemetry-javaagent-$version.jar"
        // `URI.resolve` keeps the path only because `repoUrl` ends in a slash; without it, the
        // last segment `maven2` would be replaced.
        val jarUri =
            repoUrl.resolve("io/opentelemetry/javaagent/opentelemetry-javaagent/$version/$asset")
        // The strongest checksum the repository publishes is taken first.
        val (algorithm, digest) = findChecksum(jarUri)
        // The jar is written into the staging directory that `ensureDirectory` passes to the
        // callback, not straight into `agentJar.parent`.
        AtomicDirectories.ensureDirectory(agentJar.parent) { stagingDir ->
            downloadInto(jarUri, asset, algorithm, digest, stagingDir)
        }
    }

    /**
     * The strongest checksum published for the jar; an algorithm that answers 404 is skipped.
     */
    private fun findChecksum(jarUri: URI): Pair<String, String> {
        // Only a 404 moves on to a weaker algorithm, so a sha512 file that exists always decides.
        for ((suffix, algorithm) in checksumAlgorithms) {
            val response =
                httpClient.send(
                    HttpRequest.newBuilder(URI.create("$jarUri.$suffix"))
                        .timeout(Duration.ofSeconds(30))
                        .GET()
                        .build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
            // Any status other than 200 or 404 fails at once, without trying weaker algorithms.
            when (response.statusCode()) {
                404 -> continue
                200 -> {
                    // Published checksum files are one line of hex plus an optional file name.
                    val digest =
                        response.body().trim().split(Regex("\\s+")).first().lowercase(Locale.ROOT)
                    // The pattern allows 40 to 128 hex digits whatever the algorithm, so the
                    // length is not matched to `algorithm`.
                    if (digest.matches(checksumPattern)) return algorithm to digest

                    throw downloadFailure("the $suffix checksum could not be read")
                }
                else -> throw downloadFailure("the checksum answered ${response.statusCode()}")
            }
        }
        // This is reached only when all three checksum files answered 404.
        throw downloadFailure("no checksum is published for $version")
    }

    /**
     * The detail goes to stderr and the user gets a generic message. The exception is returned, so
     * every caller must throw it.
     */
    private fun downloadFailure(message: String): CaptureException {
        System.err.println("Trace instrumentation: the Java agent's download failed: $message")

        return CaptureException(
            502,
            "Tracing for Java could not be downloaded. Check the connection, then try again.",
        )
    }

    private fun downloadInto(
        jarUri: URI,
        asset: String,
        algorithm: String,
        expectedDigest: String,
        directory: Path,
    ) {
        // The file keeps the final jar's name inside the staging directory.
        val staging = directory.resolve(agentJar.fileName)
        val response =
            httpClient.send(
                HttpRequest.newBuilder(jarUri).timeout(Duration.ofMinutes(10)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream(),
            )

        if (response.statusCode() != 200) {
            // The unread stream is closed so the connection is released before the exception.
            response.body().close()
            throw downloadFailure("$asset answered ${response.statusCode()}")
        }

        val digest = MessageDigest.getInstance(algorithm)
        var downloadedBytes = 0L
        // The digest is computed while the bytes are copied, so the file is never read a second
        // time.
        DigestInputStream(response.body(), digest).use { input ->
            Files.newOutputStream(staging).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break

                    downloadedBytes += read
                    // Downloads larger than 256 MiB are refused.
                    if (downloadedBytes > 268_435_456L) {
                        throw CaptureException(
                            502,
                            "The download for Java tracing was not the published file, so it was not kept. Try again.",
                        )
                    }

                    output.write(buffer, 0, read)
                }
            }
        }
        // Both sides are lowercase hex: `HexFormat.of()` writes lowercase, and `findChecksum`
        // lowercased the expected value.
        if (HexFormat.of().formatHex(digest.digest()) != expectedDigest) {
            throw CaptureException(
                502,
                "The download for Java tracing was not the published file, so it was not kept. Try again.",
            )
        }
    }

    private companion object {
        val buildToolNames = setOf("gradle", "maven", "android")
        /**
         * `gradle` is in both sets, so it matches as a toolchain or as a program.
         */
        val launcherNames = setOf("java", "gradle", "gradlew", "mvn", "mvnw")

        /** Strongest first. */
        val checksumAlgorithms = listOf("sha512" to "SHA-512", "sha256" to "SHA-256", "sha1" to "SHA-1")
        val checksumPattern = Regex("[0-9a-f]{40,128}")
    }
}
