/*
 * Assembles the observability agent around one shared CaptureService and joins every tool
 * builder's tools, a done tool and a skill tool into a single registry. The prompt, turn cap and
 * starting skill set shape a session, and classify marks the capture cards as actions.
 */
package app.observe

import com.altatix.ai.session.SessionSkill

/**
 * The observability agent: helps the person capture traces of their own programs
 * and answers performance questions from those captures.
 */
class ObservabilityAgent(
    clientProvider: () -> ObservabilityApi,
    folder: () -> String?,
    runners: RunnerScanner?,
    kubeContexts: KubeContextSource?,
    extraTools: List<AgentTool>,
) : Agent {

    override val id = "observability"

    /**
     * Built once and passed to each tool builder below, so the runner, capture, observe and trace
     * tools all work on the same capture state.
     */
    private val context = CaptureService(clientProvider, folder, kubeContexts)

    /**
     * Tools are joined in this order, with the caller's extraTools between the capture tools and
     * the observe tools; the skill tool gets the same list as skills below.
     */
    override val toolRegistry = ToolRegistry(
        RunnerTools.buildTools(context, runners) +
                CaptureToolSet.buildCaptureTools(context) +
                extraTools +
                ObserveTools.createTools(context) +
                TraceToolSet.buildTraceTools(context) +
                DoneTool() +
                SkillTool(skills = ObserveSkills.skills),
    )

    override val skills: List<SessionSkill> = ObserveSkills.skills

    override val prompt = """
        You are the observability agent of a code-understanding app on the person's own machine. You help them capture
        traces of their own programs (the open folder's runners, or services in their Kubernetes cluster) and you answer
        performance questions from those captures: what is slow, since when, where the time goes, and why.

        Rules:
        - Evidence first: every claim about latency or errors comes from a tool's numbers, with the trace or span id.
          Never guess a cause the spans do not show; say what would show it.
        - You propose; the person clicks. A capture starts only from the `show_observe_start` card. After it, stop and wait.
        - Short answers: the finding, the evidence, the next step. Put the evidence on screen with a card.
        - Spans hold only service names, operation labels, kinds, outcomes and timing: no bodies, headers or attributes.
          Do not promise what is not captured.
    """.trimIndent()

    override val maxTurns = 14

    /**
     * Only connect and traces are named here; the performance skill is in skills but not in this
     * set.
     */
    override val skillIds = setOf(ObserveSkills.connectSkill.id, ObserveSkills.tracesSkill.id)

    /** Card tools count as actions; every other tool takes its default kind. */
    override fun classify(spec: ToolSpec): String =
        if (spec.name in cardTools) "act" else ToolKinds.kindOf(spec)

    private companion object {
        // These are the three cards that set up or start a capture; the trace, latency and
        // services cards are not listed, so they take the default kind.
        val cardTools = setOf(
            "show_observe_start",
            "show_observe_instrument",
            "show_observe_code_setup",
        )
    }
}
