/*
 * Turns a KineticSaleResult into exactly one call of the shared finish callback, with txnId passed
 * through unchanged: success maps to APPROVED, results the activity judges cancelled map to
 * CANCELLED, and everything else maps to DECLINED.
 */
package com.veltevel

import com.veltevel.data.KineticSaleResult
import com.veltevel.data.agent.PaymentAgentStatus
import org.json.JSONObject

internal class AgentCaptureComplete(
    private val finish: (PaymentAgentStatus, String?, JSONObject?, String?) -> Unit,
    private val txnId: String,
    private val activity: MainActivity,
) : (KineticSaleResult) -> Unit {
    override fun invoke(result: KineticSaleResult) {
        if (result.success) {
            // A missing or unparsable rawEventJson yields an empty object, so the approved path
            // always passes a non-null payload.
            val payload =
                result.rawEventJson?.let { raw ->
                    runCatching { JSONObject(raw) }.getOrNull()
                } ?: JSONObject()
            // Blank digests are skipped. An existing non-blank han_digest is kept, while
            // hans_digest is always overwritten with the trimmed digest.
            result.hanDigest?.trim()?.takeIf { it.isNotEmpty() }?.let { digest ->
                if (payload.optString("han_digest", "").isBlank()) {
                    payload.put("han_digest", digest)
                }
                payload.put("hans_digest", digest)
            }
            finish(
                PaymentAgentStatus.APPROVED,
                txnId,
                payload,
                result.message,
            )
        } else if (activity.isCancelledResult(result)) {
            finish(PaymentAgentStatus.CANCELLED, txnId, null, result.message)
        } else {
            // Falls back to result.result when there is no message.
            finish(
                PaymentAgentStatus.DECLINED,
                txnId,
                null,
                result.message ?: result.result,
            )
        }
    }
}
