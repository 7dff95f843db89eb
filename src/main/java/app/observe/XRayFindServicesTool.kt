/*
 * Answers an agent's question about X-Ray services in one of two modes, chosen by the arguments.
 * Given a connection, it also requires a region and lists that region's services through
 * host.runInFolder, one line per service. Without a connection, it runs discovery through the same
 * call and prints one line per AWS connection and region. Empty results return a short message
 * with a hint instead of a list, and every result pairs the text with a brief summary string.
 */
package app.observe

import com.altatix.client.observability.DiscoveredAws
import com.altatix.client.observability.XRayService
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Lists the services AWS X-Ray saw in the last hour, through the saved AWS connections. */
class XRayFindServicesTool(private val host: CaptureService) : AgentTool {
    override val name = "find_xray_services"
    override val title = "Looking for traces in AWS X-Ray"
    override val description =
        "List the service names AWS X-Ray saw in the last hour, through the person's saved " +
            "AWS connections. Without arguments: every AWS connection in each of its regions " +
            "(id, name, account, region, services, or why it could not be read). With " +
            "connection and region: that region's services with their requests and errors in " +
            "the hour."
    /**
     * Both properties are optional in the schema; execute itself enforces that a connection needs
     * a region.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "connection",
            "An AWS connection's id, as this tool listed it; leave out to look everywhere.",
        )
        .addStringProperty("region", "With connection: the region, as this tool listed it.")
        .build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        val connection = JsonArgs.string(arguments, "connection")
        val region = JsonArgs.string(arguments, "region")
        // Only the connection decides the mode, so a region given without a connection falls
        // through to discovery and is ignored.
        if (connection != null) {
            if (region == null) {
                // Fails the call with a hint pointing back to the no-argument form, which lists
                // each connection's regions.
                throw ToolArgumentException(
                    "region is required with connection.",
                    "call find_xray_services without arguments for each connection's regions.",
                )
            }
            val services = host.runInFolder { api, folder ->
                api.listXRayServices(folder, connection, region)
            }
            if (services.isEmpty()) {
                return ToolOutput(
                    "X-Ray saw no services in $region in the last hour through " +
                        "connection `$connection`.",
                    "none",
                    hint = "say the services must send traces to X-Ray (the X-Ray SDK, or " +
                        "OpenTelemetry with the AWS X-Ray exporter or the CloudWatch agent) " +
                        "before there is anything to capture.",
                )
            }
            // Services are joined in the order listXRayServices returns them, and this code does
            // no sorting of its own.
            return ToolOutput(
                services.joinToString(
                    prefix = "X-Ray services in $region, last hour, busiest first:\n",
                    separator = "\n",
                ) { service -> formatService(service) },
                "${services.size} services",
            )
        }

        val discovery = host.runInFolder { api, folder ->
            api.discover(folder, false)
        }
        // Each element carries one connection and one region, which is why aws.size is reported as
        // a count of regions.
        val aws = discovery.aws
        if (aws.isEmpty()) {
            return ToolOutput(
                "There is no AWS connection to look through.",
                "no AWS connection",
                hint = "say an AWS profile is connected in Cloud → Connect (read-only); " +
                    "its identity needs xray:GetServiceGraph, xray:GetTraceSummaries and " +
                    "xray:BatchGetTraces.",
            )
        }
        return ToolOutput(
            aws.joinToString(
                prefix = "AWS X-Ray, last hour, by connection and region:\n",
                separator = "\n",
            ) { formatConnection(it) },
            "${aws.sumOf { connection -> connection.services.size }} services in " +
                "${aws.size} regions",
        )
    }

    private fun formatService(service: XRayService): String = buildString {
        append("- ").append(service.name.quote())
        // Type, requests and errors are each left out when null, so a service named api with 120
        // requests and no type prints "- `api` · 120 requests".
        service.type?.let { append(" (").append(it).append(')') }
        service.requests?.let { append(" · ").append(it).append(" requests") }
        service.errors?.let { append(" · ").append(it).append(" errors or faults") }
    }

    private fun formatConnection(aws: DiscoveredAws): String = buildString {
        append("- connection ").append(aws.connection.quote()).append(' ')
            .append(aws.connectionName)
        aws.account?.let { append(" (account ").append(it).append(')') }
        append(" in ").append(aws.region).append(": ")
        when {
            // The error is checked first, so an entry that has an error shows only the error, even
            // if it also lists services.
            aws.error != null -> append("could not be read: ").append(aws.error)
            aws.services.isEmpty() -> append("no services")
            else -> append(aws.services.joinToString(transform = { it.quote() }))
        }
    }

    /**
     * Wraps a value in backticks, the form in which ids appear in this tool's listings.
     */
    private fun String.quote() = "`$this`"
}
