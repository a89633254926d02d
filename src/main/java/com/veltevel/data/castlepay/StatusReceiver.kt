/*
 * Handles service_status broadcasts during an awaitTerminalIdle wait. Every status that carries
 * extras sets sawAnyStatus and is logged, even when it comes from a package that does not match.
 * Only packages accepted by servicePackageMatches can affect the wait. "available" finishes it
 * with available=true. "processing" sets sawProcessing and passes a hint to onStatus while the
 * timeout keeps running. Any other status is ignored.
 */
package com.veltevel.data.castlepay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class StatusReceiver(
    private val sawAnyStatus: AtomicBoolean,
    private val app: Context,
    private val cp: String,
    private val sawProcessing: AtomicBoolean,
    private val onStatus: ((String) -> Unit)?,
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val timeoutRunnable: Ref.ObjectRef<Runnable>,
    private val pollRunnable: Ref.ObjectRef<Runnable>,
    private val registeredReceiver: Ref.ObjectRef<BroadcastReceiver>,
    private val startedAt: Long,
    private val timeoutMs: Long,
    private val cont: CancellableContinuation<CastlePayServiceHelper.IdleWaitResult>,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != CastlePayServiceHelper.ACTION_SERVICE_STATUS) return
        // A broadcast with no extras is dropped before sawAnyStatus is set, so it does not count
        // as a status seen.
        val extras = intent.extras ?: return
        val name = extras.getString("serviceName")
        val status = extras.getString("serviceStatus")
        val pkg = extras.getString("servicePackageName")
        sawAnyStatus.set(true)
        CastlePayTextLogger.logResponse(
            app,
            "android.intent.action.service_status serviceName=$name serviceStatus=$status servicePackageName=$pkg",
        )
        if (!CastlePayServiceHelper.servicePackageMatches(pkg, cp)) return
        // The status strings are compared exactly, so "Available" would not finish the wait.
        if (status == "available") {
            CastlePayTextLogger.logResponse(app, "terminal available")
            awaitTerminalIdleFinish(
                finished,
                handler,
                timeoutRunnable,
                pollRunnable,
                registeredReceiver,
                startedAt,
                sawAnyStatus,
                app,
                timeoutMs,
                sawProcessing,
                cont,
                available = true,
            )
        } else if (status == "processing") {
            sawProcessing.set(true)
            // Called on every processing broadcast, so the same hint can arrive several times in
            // one wait.
            onStatus?.invoke("Terminal finishing previous payment…")
        }
    }

}
