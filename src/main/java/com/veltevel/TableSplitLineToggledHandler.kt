package com.veltevel

/** Split table payment: forwards the toggled line to the activity. */
class TableSplitLineToggledHandler(private val activity: MainActivity) : (Int) -> Unit {
    /**
     * Passes the line number through unchanged, with no checks here.
     */
    override fun invoke(lineNo: Int) {
        activity.onTableSplitLineToggled(lineNo)
    }
}
