/*
 * Turns each checkout status update into its phase string and hands it to the callback on the
 * activity's UI thread.
 */
package com.veltevel

import com.veltevel.data.weblink.WebLinkCheckoutController

internal class AgentStatusForwarder(
    private val activity: MainActivity,
    private val onStatus: (String) -> Unit,
) : (WebLinkCheckoutController.UiStatus) -> Unit {
    override fun invoke(ui: WebLinkCheckoutController.UiStatus) {
        activity.runOnUiThread {
            onStatus(ui.phase)
        }
    }
}
