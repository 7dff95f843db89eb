package com.altatix.observability

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test

/** The AWS X-Ray jobs and discovery, from the start, over the shipped example file of the X-Ray stand-in. */
class XRayJobsTest {
    /**
     * A relative path, resolved from the working directory the tests run in.
     */
    private val example = Path.of("stubs/xray/example.json")
    private val id = "7c1e2d3f-0000-4000-8000-00000000aaaa"

    @Test
    fun `find_xray_services lists every connection and region, or one region's services`() = SessionFixture(xrayFile = example).use { ws ->
        val all = ws.json("find_xray_services {}")["text"].asString()
        assertContains(all, "`shop-prod` Shop production (account 123456789012) in us-east-1: `checkout`, `orders`, `payments`")
        // A region that could not be read is reported inline with its error; the rest of the
        // listing is still given.
        assertContains(all, "in eu-west-1: could not be read: Shop production is not authorized to perform xray:GetServiceGraph in eu-west-1")
        assertContains(all, "`shop-staging` Shop staging (account 210987654321) in us-west-2: no services")

        val region = ws.json("""find_xray_services {"connection": "shop-prod", "region": "us-east-1"}""")["text"].asString()
        // With a connection and a region, each service shows its type and its request count, and
        // checkout also shows its errors or faults.
        assertContains(region, "- `checkout` (AWS::ECS::Container) · 5 requests · 1 errors or faults\n- `orders` (AWS::EC2::Instance) · 2 requests")
        assertContains(ws.run("""find_xray_services {"connection": "shop-prod"}"""), "region is required with connection.")
        assertEquals("error: There is no AWS connection nope.", ws.run("""find_xray_services {"connection": "nope", "region": "us-east-1"}"""))
    }

    @Test
    fun `an X-Ray capture takes the chosen services' spans while ticks are watched`() = SessionFixture(xrayFile = example).use { ws ->
        val args = """"target": "xray", "connection": "shop-prod", "region": "us-east-1""""
        val card = ws.json("""show_observe_start {"why": "trace the shop", $args, "services": ["checkout", "orders"]}""")
        assertEquals("[\"checkout\",\"orders\"]", card["widget"]["payload"]["services"].toString())
        // An empty service list is refused at the card, before any start.
        assertContains(ws.run("""show_observe_start {"why": "x", $args, "services": []}"""), "1 to 32 names")

        fun start(region: String, service: String) = ws.run(
            """startXRayCapture {"request": {"id": "$id", "connection": "shop-prod", "region": "$region", "services": ["$service", "orders"], "target": "shop"}}""",
        )
        // The region must be given in lower case; the upper-case form is refused with 400.
        assertContains(start("US-EAST-1", "checkout"), "error 400: US-EAST-1 is not an AWS region name.")
        // Service names are checked too: the angle brackets make the checkout name unacceptable.
        assertContains(start("us-east-1", "<checkout>"), "error 400: Choose X-Ray service names")
        assertContains(start("us-east-1", "checkout"), "\"state\":\"receiving\"")

        ws.run("streamCaptureTicks")
        val end = System.currentTimeMillis() + 20_000
        var listed = ws.run("list_captures {}")
        // Polls for up to 20 s. If 15 spans never arrive, the assertion below reports the last
        // listing.
        while ("15 spans" !in listed && System.currentTimeMillis() < end) listed = ws.run("list_captures {}").also { Thread.sleep(100) }
        // The example gives 15 spans and 2 rejected records.
        assertContains(listed, "aws-xray of checkout, orders: 15 spans, 2 records rejected")

        val overview = ws.json("""capture_overview {"capture": "$id"}""")["text"].asString()
        assertContains(overview, "- checkout › checkout: 5 requests, 1 errors (20%)")
        assertContains(overview, "- checkout › checkout → orders › orders: 1 calls, 0 errors")
        val trace = ws.json("""read_trace {"capture": "$id", "trace": "6763a1b05f1e2d3c4b5a69788796a5b4"}""")["text"].asString()
        assertContains(trace, "4 spans across 2 services (checkout, orders)")
        assertContains(trace, "    * orders · GET /orders/{id} [SERVER] +150 ms 230 ms (self 130 ms) #b1b2c3d4e5f60001\n" +
            "      * orders · DynamoDB.GetItem [CLIENT]")
    }

    @Test
    fun `discover gives runners, AWS regions and clusters, cached until refreshed`() {
        val runner = """{"id": "shop", "name": "Shop", "toolchain": "python", "launch": {"mode": "shell", "command": "opentelemetry-instrument python3 app.py"}}"""
        SessionFixture("[$runner]", xrayFile = example).use { ws ->
            val first = ws.json("""discover {"refresh": false}""")
            assertEquals("Python's opentelemetry-instrument prefix", first["runners"][0]["instrumentation"].asString())
            assertEquals(listOf("us-east-1", "eu-west-1", "us-west-2"), first["aws"].findValuesAsString("region"))
            // eu-west-1, the second region, carries an error, matching the failed read in the
            // first test.
            assertNotNull(first["aws"][1]["error"].asString(null))
            // No Kubernetes file is given, and discover finds no clusters.
            assertEquals(0, first["clusters"].size())

            // Adds a runner named web beside shop on disk, after the first answer has been given.
            Files.writeString(ws.folder.resolve(".observability/runners.json"), "[$runner, ${runner.replace("\"shop\"", "\"web\"")}]")
            // Without refresh, the earlier answer comes back unchanged, still with one runner.
            assertEquals(first.toString(), ws.run("""discover {"refresh": false}"""))
            // With refresh, runners.json is read again and both runners appear.
            assertEquals(2, ws.json("""discover {"refresh": true}""")["runners"].size())
        }
    }
}
