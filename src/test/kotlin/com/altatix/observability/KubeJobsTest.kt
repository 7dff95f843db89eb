/*
 * Runs the Kubernetes tool lines end to end through a SessionFixture built on the example cluster
 * file, and checks the text or JSON each one prints. Each test opens its own fixture with use, so
 * nothing carries over between tests. Most checks read the printed JSON's text field through the
 * json and text helpers. Error lines are plain strings, so those are compared through run
 * directly. The capture test subscribes to ticks before it starts the capture, which is why json
 * drops lines that start with tick.
 */
package com.altatix.observability

import com.altatix.client.Json
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

/** The Kubernetes jobs, from the start, on the shipped example cluster file. */
class KubeJobsTest {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private val example = Path.of("stubs/kube/example-cluster.json")

    /** What [line] printed as JSON, without the ticks a held streamCaptureTicks prints meanwhile. */
    private fun json(ws: SessionFixture, line: String) = Json.mapper.readTree(ws.run(line).lines().filterNot { it.startsWith("tick ") }.joinToString("\n"))

    /**
     * Takes the text field of the printed JSON; error output has no such field and is checked
     * through run.
     */
    private fun text(ws: SessionFixture, line: String) = json(ws, line)["text"].asString()

    @Test
    fun `list_observe_sources shows the kubeconfig's contexts`() = SessionFixture(kubeFile = example).use { ws ->
        assertContains(
            text(ws, "list_observe_sources {}"),
            "Kubernetes contexts: `shop-dev` (current) namespace shop; `analytics-eks` namespace default · AWS profile analytics",
        )
    }

    @Test
    fun `find_trace_backends lists the Jaeger and Tempo services, and explains an unknown context`() = SessionFixture(kubeFile = example).use { ws ->
        val backends = text(ws, """find_trace_backends {"context": "shop-dev"}""")
        // Backends come one per line, Jaeger before Tempo, each with its namespace and port.
        assertContains(backends, "- jaeger `jaeger-query` in namespace observability, port 16686\n- tempo `tempo` in namespace monitoring, port 3200")
        // The cluster's collector is not offered as a trace backend.
        assertFalse("collector" in backends)
        // A context without a query service gets an explanation in the text, not an error.
        assertContains(text(ws, """find_trace_backends {"context": "analytics-eks"}"""), "has no Jaeger query service")
        // An unknown context gives a plain error line that wraps the kubeconfig's own message.
        assertEquals(
            "error: The cluster could not be read: The kubeconfig has no context `nope`.",
            ws.run("""find_trace_backends {"context": "nope"}"""),
        )
    }

    @Test
    fun `list_backend_services reads a Jaeger and a Tempo backend`() = SessionFixture(kubeFile = example).use { ws ->
        assertEquals(
            "jaeger-query has traces for 2 services:\n- cart\n- checkout",
            text(ws, """list_backend_services {"context": "shop-dev", "kind": "jaeger", "namespace": "observability", "service": "jaeger-query", "port": 16686}"""),
        )
        // The count is printed as it stands, so one service reads as 1 services.
        assertEquals(
            "tempo has traces for 1 services:\n- cart",
            text(ws, """list_backend_services {"context": "shop-dev", "kind": "tempo", "namespace": "monitoring", "service": "tempo", "port": 3200}"""),
        )
    }

    @Test
    fun `diagnose_kube_tracing counts the cluster's objects and gives a workload's patch`() = SessionFixture(kubeFile = example).use { ws ->
        val all = text(ws, """diagnose_kube_tracing {"context": "shop-dev"}""")
        assertContains(all, "Instrumentation `observability/default` exports to http://otel-collector.observability:4318; configures java, nodejs, python.")
        // These counts cover every namespace. The next check, narrowed to shop, sees four of the
        // five workloads and one of the two injection asks, so the others lie outside shop.
        assertContains(all, "5 workloads; 2 ask for injection on their pod template; 2 pods were injected; 1 set OTEL_ variables")
        assertContains(text(ws, """diagnose_kube_tracing {"context": "shop-dev", "namespace": "shop"}"""), "4 workloads; 1 ask for injection")
        // A single workload gets its own status line and a ready merge patch. The patch adds the
        // inject annotation for the workload's language and points at the Instrumentation reported
        // above.
        val payments = text(ws, """diagnose_kube_tracing {"context": "shop-dev", "namespace": "shop", "kind": "Deployment", "name": "payments"}""")
        assertContains(payments, "Deployment shop/payments: no injection annotation, no pod injected, no OTEL_ variables, language python.")
        assertContains(
            payments,
            """kubectl --context shop-dev -n shop patch deployment payments --type merge -p '{"spec":{"template":{"metadata":""" +
                """{"annotations":{"instrumentation.opentelemetry.io/inject-python":"observability/default"}}}}}'""",
        )
    }

    @Test
    fun `a kube capture reads the picked services' spans in its namespace, for the trace tools`() = SessionFixture(kubeFile = example).use { ws ->
        assertEquals("subscribed", ws.run("streamCaptureTicks").lines().first())
        // The start card checks the context before it shows anything.
        assertContains(ws.run("""show_observe_start {"why": "x", "target": "kube", "context": "nope"}"""), "no context `nope`")
        assertEquals("observe_start", json(ws, """show_observe_start {"why": "x", "target": "kube", "context": "shop-dev", "objectName": "checkout"}""")["widget"]["type"].asString())
        // The request names the Jaeger backend that find_trace_backends reported and limits the
        // capture to namespace shop and two services.
        val started = json(ws,
            """startKubeCapture {"request": {"id": "7c9e6679-7425-40de-944b-e07fc1f90ae7", "context": "shop-dev", "target": "checkout in shop",
            "backend": {"kind": "jaeger", "namespace": "observability", "service": "jaeger-query", "port": 16686},
            "namespace": "shop", "services": ["checkout", "cart"]}}""",
        )
        assertEquals("kube-jaeger", started["source"].asString())
        // Six spans in shop; the staging trace is out of scope.
        val end = System.currentTimeMillis() + 20_000
        // Spans arrive by polling, so this waits up to 20 seconds for six; the assert after it
        // then fails with the count it saw.
        while (json(ws, "listCaptures")[0]["spans"].asInt() < 6 && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(6, json(ws, "listCaptures")[0]["spans"].asInt())
        assertContains(text(ws, "capture_overview {}"), "- checkout › checkout → cart › cart: 1 calls, 0 errors")
        // The trace tools read a kube capture like any other; this trace holds four of the six
        // spans.
        assertContains(text(ws, """read_trace {"trace": "4bf92f3577b34da6a3ce929d0e0e4736"}"""), "4 spans across 2 services (checkout, cart)")
    }

    @Test
    fun `discover lists the clusters with their backends`() = SessionFixture(kubeFile = example).use { ws ->
        val clusters = ws.json("""discover {"refresh": true}""")["clusters"]
        // The first cluster lists its backends in the order find_trace_backends printed them.
        assertEquals(listOf("jaeger-query", "tempo"), clusters[0]["backends"].values().map { it["service"].asString() })
        // The second cluster carries its AWS profile and has no backends, as analytics-eks showed
        // above.
        assertEquals("analytics", clusters[1]["profile"].asString())
        assertEquals(0, clusters[1]["backends"].size())
    }

    @Test
    fun `listKubeBackends and fetchKubeTraceIds refuse bad input with 400`() = SessionFixture(kubeFile = example).use { ws ->
        assertEquals("error 400: Choose a kubeconfig context.", ws.run("""listKubeBackends {"context": " "}"""))
        // An empty profile is refused rather than read as no profile.
        assertEquals("error 400: Invalid profile.", ws.run("""listKubeBackends {"context": "shop-dev", "profile": ""}"""))
        // Three backends with one fault each: an unknown kind, a namespace with uppercase letters
        // and an underscore, and port 0. Each one gets the same message.
        for (backend in listOf(""""kind": "zipkin", "namespace": "a", "service": "b", "port": 9411""", """"kind": "tempo", "namespace": "A_B", "service": "b", "port": 3200""", """"kind": "tempo", "namespace": "a", "service": "b", "port": 0""")) {
            assertEquals("error 400: Choose a Jaeger or Tempo query service.", ws.run("""fetchKubeTraceIds {"context": "shop-dev", "backend": {$backend}}"""))
        }
    }
}
