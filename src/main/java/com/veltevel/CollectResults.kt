/*
 * Launches a lifecycle-scoped coroutine that forwards payment-agent results to a ResultsCollector,
 * and each call adds another collector.
 */
package com.veltevel

import androidx.lifecycle.lifecycleScope
import com.veltevel.data.agent.PaymentAgentResultBridge
import kotlinx.coroutines.launch

internal fun MainActivity.collectResults() {
    lifecycleScope.launch {
        PaymentAgentResultBridge.results.collect(ResultsCollector(this@collectResults))
    }
}
