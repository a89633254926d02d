/*
 * Wraps a cash drawer card refresh as a no-argument function to invoke later.
 */
package com.veltevel

internal class CashDrawerCardRefreshAction(
    private val sourceView: android.widget.TextView,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        MainActivity.refreshCashDrawerCard(sourceView, activity)
    }
}
