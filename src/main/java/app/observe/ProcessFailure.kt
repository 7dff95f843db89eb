package app.observe

/** A process that did not finish in its time. */
class ProcessFailure(message: String) : Exception(message)
