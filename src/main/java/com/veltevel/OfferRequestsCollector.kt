/*
 * Hands each remote payment-agent session offer to the activity's handler, posted to the UI thread
 * so the handler runs there whichever thread emits.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentSession

import kotlinx.coroutines.flow.FlowCollector

internal class OfferRequestsCollector(private val activity: MainActivity) : FlowCollector<PaymentAgentSession> {
    override suspend fun emit(session: PaymentAgentSession) {
        activity.runOnUiThread {
            activity.handleRemoteAgentOffer(session)
        }
    }
}
