/*
 * Opens a CaptureWork for each Work, which reports its notes, cancelling, failure and end; the
 * default writes each of these as a line on standard error.
 */
package app.observe

import com.altatix.notification.Work

/** Tells the person about background work. */
fun interface ContextProvider {
    fun begin(work: Work): CaptureWork

    companion object {
        /** Prints each work's progress and failure to standard error. */
        fun default(): ContextProvider = ContextProvider { work ->
            System.err.println("[${work.title}] started: ${work.description}")
            // Every line starts with the bracketed title, telling apart works that run at once.
            object : CaptureWork {
                override fun note(message: String) = System.err.println("[${work.title}] $message")
                override fun cancel() = System.err.println("[${work.title}] cancelled")
                override fun fail(message: String) = System.err.println("[${work.title}] failed: $message")
                override fun finish() = System.err.println("[${work.title}] finished")
            }
        }
    }
}
