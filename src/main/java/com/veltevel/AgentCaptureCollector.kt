/*
 * Forwards each payment agent session it receives to the activity's local capture start, which
 * runs on the Android UI thread.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentSession

import kotlinx.coroutines.flow.FlowCollector

class AgentCaptureCollector(
    private val activity: MainActivity,
) : FlowCollector<PaymentAgentSession> {
    override suspend fun emit(session: PaymentAgentSession) {
        activity.runOnUiThread {
            activity.startAgentLocalCapture(session)
        }
    }
}
