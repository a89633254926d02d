/*
 * Runs a sale or refund through WebLinkCheckoutController on Dispatchers.IO and reports the result
 * once through finish. Progress phases are posted to the UI thread via onStatus while the
 * controller call runs. The suspend function returns to the caller's context before mapping the
 * Outcome to a PaymentAgentStatus.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentSession
import com.veltevel.data.agent.PaymentAgentStatus
import com.veltevel.data.weblink.WebLinkCheckoutController
import com.veltevel.data.weblink.WebLinkPaymentsJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun runAgentLocalCapture(
    activity: MainActivity,
    session: PaymentAgentSession,
    isRefund: Boolean,
    onStatus: (String) -> Unit,
    finish: (PaymentAgentStatus, String?, JSONObject?, String?) -> Unit,
) {
    val outcome = withContext(Dispatchers.IO) {
        val settings = activity.tillConfigStore
        val amount = session.amount
        val transUuid = session.transUuid
        if (isRefund) {
            WebLinkCheckoutController.runRefund(
                activity,
                settings,
                amount,
                transUuid,
                { ui -> activity.runOnUiThread { onStatus(ui.phase) } },
            )
        } else {
            WebLinkCheckoutController.runSale(
                activity,
                settings,
                amount,
                transUuid,
                { ui -> activity.runOnUiThread { onStatus(ui.phase) } },
            )
        }
    }
    // Only an approved outcome carries a provider transaction id and response. Cancelled, declined
    // and failed outcomes pass null for both.
    when (outcome) {
        is WebLinkCheckoutController.Outcome.Approved -> {
            // If the payments JSON cannot be built or parsed, raw becomes null, but the result is
            // still reported as APPROVED with its uti.
            val raw =
                runCatching {
                    JSONObject(WebLinkPaymentsJson.build(outcome.result, outcome.raw))
                }.getOrNull()
            finish(PaymentAgentStatus.APPROVED, outcome.result.uti, raw, null)
        }
        is WebLinkCheckoutController.Outcome.Cancelled ->
            finish(PaymentAgentStatus.CANCELLED, null, null, "Cancelled")
        is WebLinkCheckoutController.Outcome.Declined ->
            finish(PaymentAgentStatus.DECLINED, null, null, outcome.message)
        is WebLinkCheckoutController.Outcome.Failed ->
            finish(PaymentAgentStatus.FAILED, null, null, outcome.message)
    }
}
