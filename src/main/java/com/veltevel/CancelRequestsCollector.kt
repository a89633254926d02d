/*
 * Aborts the agent's local capture for each cancelled UUID, after switching to the UI thread.
 */
package com.veltevel

import kotlinx.coroutines.flow.FlowCollector

internal class CancelRequestsCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(uuid: String) {
        activity.runOnUiThread {
            activity.abortAgentLocalCapture(uuid)
        }
    }
}
