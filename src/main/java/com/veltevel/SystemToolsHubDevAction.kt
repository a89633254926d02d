/*
 * Callback that opens the system tools dev dialog on the activity.
 */
package com.veltevel

class SystemToolsHubDevAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.showSystemToolsDevDialog()
    }
}
