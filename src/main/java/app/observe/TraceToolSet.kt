package app.observe

/**
 * Assembly for the trace reading tools.
 */
object TraceToolSet {

    /**
     * Every tool shares this one service, folder and client factory.
     */
    fun buildTraceTools(service: CaptureService): List<AgentTool> = listOf(
        ShowTraceTool(service),
        LatencyViewTool(service),
        ShowObserveServicesTool(service),
    )
}
