/*
 * Passes each payment-agent result directly to the activity's handler inside the collecting
 * coroutine, with no runOnUiThread hop.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentResult

import kotlinx.coroutines.flow.FlowCollector

internal class ResultsCollector(private val activity: MainActivity) : FlowCollector<PaymentAgentResult> {
    override suspend fun emit(result: PaymentAgentResult) {
        activity.handleRemoteAgentResult(result)
    }
}
