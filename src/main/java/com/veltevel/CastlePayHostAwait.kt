/*
 * Probes candidate CastlePay hosts in list order with getData requests until one reports idle,
 * then stores that host as the activity's session host and returns true. A busy reply waits 1500
 * ms and asks the same host again while the shared deadline lasts. Any other reply, or an
 * exception, moves on to the next candidate. Each client is published on activity.castlePayClient
 * only while its request runs.
 */
package com.veltevel

import android.content.Context
import android.os.SystemClock
import com.veltevel.data.castlepay.CastlePayPaymentsJson
import com.veltevel.data.castlepay.CastlePaySocketClient
import com.veltevel.data.castlepay.CastlePaySocketHost
import com.veltevel.data.castlepay.CastlePayTextLogger
import com.veltevel.data.castlepay.CastlePayTxnIdGenerator
import kotlin.jvm.internal.Ref

/** Poll candidate hosts until getData reports idle; busy hosts are retried until the deadline. */
internal suspend fun awaitCastlePayHost(
    candidates: List<CastlePaySocketHost.Resolved>,
    deadlineMs: Long,
    activity: MainActivity,
    attempt: Ref.IntRef,
    ctx: Context,
    port: Int,
): Boolean {
    for (resolved in candidates) {
        // A single elapsedRealtime deadline covers all candidates, so once it passes the remaining
        // hosts are skipped without any request.
        while (SystemClock.elapsedRealtime() < deadlineMs) {
            // Cancellation is checked before every request and returns false without clearing
            // castlePaySessionHost.
            if (activity.castlePayTillCancelRequested) return false
            // The counter is a caller-owned ref, so the caller can read how many getData requests
            // were sent across all hosts.
            attempt.element++
            val host = resolved.host
            CastlePayTextLogger.log(
                ctx,
                "sessionPrepare: getData attempt ${attempt.element} → $host:$port (${resolved.source.label})",
            )
            val txn = CastlePayTxnIdGenerator.next(activity)
            val client = CastlePaySocketClient(host, port, ctx).also { activity.castlePayClient = it }
            try {
                val json = client.getData(txn)
                val rc = json.optString("txnReturnCode", "")
                CastlePayTextLogger.log(
                    ctx,
                    "sessionPrepare: getData OK on $host txnReturnCode=$rc " +
                        "infAppVersion=${json.optString("infAppVersion")}",
                )
                when {
                    CastlePayPaymentsJson.isIdleGetDataResponse(json) -> {
                        activity.castlePaySessionHost = host
                        return true
                    }
                    CastlePayPaymentsJson.deviceBusy(json) -> {
                        CastlePayTextLogger.logResponse(ctx, "getData busy (E0000004) on $host — retry in 1500ms")
                        Thread.sleep(1500)
                    }
                    else -> {
                        CastlePayTextLogger.logResponse(
                            ctx,
                            "getData not idle on $host — ${CastlePayPaymentsJson.responseSummaryForLog(json)}",
                        )
                        // This leaves only the while loop, so the next candidate is tried.
                        break
                    }
                }
            } catch (e: Exception) {
                CastlePayTextLogger.logNoResponse(ctx, "getData $host — ${e.message ?: e}")
                Thread.sleep(800)
                // A failed request waits 800 ms and then gives up on this host for the rest of the
                // call.
                break
            } finally {
                // The client is cleared on every exit from the try, including the return true on
                // success.
                activity.castlePayClient = null
            }
        }
    }
    // Reached when the deadline expires or every candidate was rejected. Any previously chosen
    // session host is cleared.
    activity.castlePaySessionHost = null
    CastlePayTextLogger.logNoResponse(ctx, "getData — no host answered within 30s (tried ${candidates.size} host(s))")
    return false
}
