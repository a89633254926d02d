package com.veltevel.print

/** Calls [onPrinted] on success, then forwards the result to [onResult]. */
internal class ExecutePrintCallback(
    private val onPrinted: () -> Unit,
    private val onResult: (Boolean, String?) -> Unit
) : (Boolean, String?) -> Unit {
    /**
     * onPrinted runs only on success and before onResult. If it throws, onResult is not called.
     */
    override fun invoke(success: Boolean, error: String?) {
        if (success) onPrinted()
        onResult(success, error)
    }
}
