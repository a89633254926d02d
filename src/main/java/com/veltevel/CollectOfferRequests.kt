/*
 * Launches a lifecycle-scoped coroutine that feeds remote payment-agent offers to an
 * OfferRequestsCollector, and each call adds another collector.
 */
package com.veltevel

import androidx.lifecycle.lifecycleScope
import com.veltevel.data.agent.PaymentAgentBridge
import kotlinx.coroutines.launch

internal fun MainActivity.collectOfferRequests() {
    lifecycleScope.launch {
        PaymentAgentBridge.offerRequests.collect(OfferRequestsCollector(this@collectOfferRequests))
    }
}
