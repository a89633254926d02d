/*
 * Hands each payment agent session it receives to the activity so it can present the next offer,
 * which runs on the Android UI thread.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentSession

import kotlinx.coroutines.flow.FlowCollector

class AgentOfferCollector(
    private val activity: MainActivity,
) : FlowCollector<PaymentAgentSession> {
    override suspend fun emit(session: PaymentAgentSession) {
        activity.runOnUiThread {
            activity.presentNextAgentOffer(session)
        }
    }
}
