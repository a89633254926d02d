/*
 * Passes each progress update straight to the activity's handler inside the collecting coroutine,
 * without posting to the UI thread.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentProgress

import kotlinx.coroutines.flow.FlowCollector

internal class ProgressCollector(private val activity: MainActivity) : FlowCollector<PaymentAgentProgress> {
    override suspend fun emit(progress: PaymentAgentProgress) {
        activity.handleRemoteAgentProgress(progress)
    }
}
