/*
 * Suspends while collecting capture requests and routes every emitted session to local capture.
 */
package com.veltevel

import com.veltevel.data.agent.PaymentAgentBridge

suspend fun collectCaptureRequests(activity: MainActivity) {
    PaymentAgentBridge.captureRequests.collect(AgentCaptureCollector(activity))
}
