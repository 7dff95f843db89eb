package app.observe

/** Progress of one piece of background work, as the person sees it. */
interface CaptureWork {
    fun note(message: String)
    fun cancel()
    fun fail(message: String)
    fun finish()
}
