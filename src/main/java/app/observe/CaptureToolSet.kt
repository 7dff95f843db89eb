package app.observe

/**
 * Assembly for the capture agent, the instrumenting one.
 */
object CaptureToolSet {

    /**
     * Every tool shares this one service, folder and client factory.
     */
    fun buildCaptureTools(service: CaptureService): List<AgentTool> = listOf(
        ListInstrumentationTool(service),
        ObserveInstrumentTool(service),
        ObserveCodeSetupTool(service),
    )
}
