package com.altatix.observability

/** Trigger that marks a Folder as changed. */
internal class FolderChangedTrigger(private val folder: DefaultObservability.Folder) : () -> Unit {
    fun signalChanged() {
        folder.changed()
    }

    /**
     * Lets this be used as a plain () -> Unit.
     */
    override fun invoke() {
        signalChanged()
    }
}
