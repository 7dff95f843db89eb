package com.altatix.observability

/** Callback that marks a Folder as changed. */
internal class FolderChangedCallback(private val folder: DefaultObservability.Folder) : () -> Unit {
    fun signalChanged() {
        folder.changed()
    }

    /**
     * Lets this be passed wherever a plain () -> Unit is expected.
     */
    override fun invoke() {
        signalChanged()
    }
}
