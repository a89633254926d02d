/*
 * Timeout callback that reports TIMED_OUT for txnId, with no response and the message "Timed out",
 * through finish.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentStatus
import org.json.JSONObject

internal class AgentCaptureTimeout2(
    private val finish: (PaymentAgentStatus, String?, JSONObject?, String?) -> Unit,
    private val txnId: String,
) : () -> Unit {
    override fun invoke() {
        finish(PaymentAgentStatus.TIMED_OUT, txnId, null, "Timed out")
    }
}
