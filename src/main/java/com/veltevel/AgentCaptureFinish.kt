/*
 * Completes an agent capture. The provider response is wrapped with the session's uuid, amounts
 * and provider wire name, and the coordinator is told the outcome. The capture app is then brought
 * to the front, and local UI state is reset on the main thread. Its signature matches the finish
 * parameter taken by AgentCaptureComplete, the timeout classes and runAgentLocalCapture.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentCoordinator
import com.veltevel.data.agent.PaymentAgentJson
import com.veltevel.data.agent.PaymentAgentSession
import com.veltevel.data.agent.PaymentAgentStatus
import com.veltevel.data.kinetic.KineticFlintLauncher
import org.json.JSONObject

internal class AgentCaptureFinish(
    private val session: PaymentAgentSession,
    private val activity: MainActivity,
) : (PaymentAgentStatus, String?, JSONObject?, String?) -> Unit {
    override fun invoke(
        status: PaymentAgentStatus,
        uti: String?,
        response: JSONObject?,
        message: String?,
    ) {
        // Built before complete so the coordinator receives session fields alongside whatever
        // response the caller supplied, including null.
        val wrappedResponse =
            PaymentAgentJson.wrapProviderPaymentsJson(
                nativeResponse = response,
                transUuid = session.transUuid,
                amount = session.amount,
                discountAmount = session.discountAmount,
                provider = PaymentAgentCoordinator.providerWireName(activity.tillConfigStore),
            )
        PaymentAgentCoordinator.complete(
            activity.application,
            transUuid = session.transUuid,
            status = status,
            providerTxnId = uti,
            paymentsJson = wrappedResponse,
            message = message,
        )
        KineticFlintLauncher.bringToFront(activity.applicationContext, "gateway_capture_complete")
        activity.runOnUiThread {
            // Clears local capture state only when it still belongs to this session, so a newer
            // capture started meanwhile is left untouched.
            if (activity.agentLocalTransUuid == session.transUuid) {
                activity.agentLocalTransUuid = null
                activity.agentCaptureKinetic = null
                activity.processingDialog?.dismiss()
                activity.processingDialog = null
            }
            // Skips showing the idle result if the activity is finishing, destroyed or has lost
            // its view binding.
            if (!activity.isFinishing && !activity.isDestroyed && activity.binding != null) {
                activity.showGatewayIdleResult(status, session)
            }
        }
    }
}
