package com.veltevel

/** Embedded journal: forwards the selected line to the activity. */
class JournalLineSelectedHandler(private val activity: MainActivity) : (Int) -> Unit {
    /**
     * Passes the line number through unchanged, with no checks here.
     */
    override fun invoke(lineNo: Int) {
        activity.onEmbeddedJournalLineSelected(lineNo)
    }
}
