/*
 * Launches a lifecycle-scoped coroutine that forwards payment-agent progress updates to a
 * ProgressCollector, and each call adds another collector.
 */
package com.veltevel

import androidx.lifecycle.lifecycleScope
import com.veltevel.data.agent.PaymentAgentProgressBridge
import kotlinx.coroutines.launch

internal fun MainActivity.collectProgress() {
    lifecycleScope.launch {
        PaymentAgentProgressBridge.progress.collect(ProgressCollector(this@collectProgress))
    }
}
