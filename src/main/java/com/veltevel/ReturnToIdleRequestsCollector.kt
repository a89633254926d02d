/*
 * Each time a return-to-idle signal arrives, hides the gateway idle result on the UI thread.
 */
package com.veltevel

import kotlinx.coroutines.flow.FlowCollector

internal class ReturnToIdleRequestsCollector(private val activity: MainActivity) : FlowCollector<Unit> {
    override suspend fun emit(unit: Unit) {
        activity.runOnUiThread {
            activity.hideGatewayIdleResult()
        }
    }
}
