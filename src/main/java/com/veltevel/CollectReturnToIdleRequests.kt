/*
 * Launches a lifecycle-scoped coroutine that forwards return-to-idle signals to a
 * ReturnToIdleRequestsCollector, and each call adds another collector.
 */
package com.veltevel

import androidx.lifecycle.lifecycleScope
import com.veltevel.data.agent.PaymentAgentBridge
import kotlinx.coroutines.launch

internal fun MainActivity.collectReturnToIdleRequests() {
    lifecycleScope.launch {
        PaymentAgentBridge.returnToIdleRequests.collect(ReturnToIdleRequestsCollector(this@collectReturnToIdleRequests))
    }
}
