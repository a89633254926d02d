/*
 * Starts a payment terminal service that lives in another package and lets callers wait until it
 * is ready for commands. startCastlesPayService records the start time, and
 * awaitSocketServerWarmup uses it to delay socket work until five seconds have passed since that
 * start. awaitTerminalIdle moves to the main thread and suspends. While it waits, a PollRunnable
 * broadcasts check_service every two seconds, a StatusReceiver listens for service_status replies
 * and a TimeoutRunnable fires after timeoutMs. Whichever of the receiver and the timeout reaches
 * awaitTerminalIdleFinish first wins through a shared AtomicBoolean, tears everything down and
 * resumes the coroutine; if the coroutine is cancelled, CleanupHandler does the teardown instead.
 */
package com.veltevel.data.castlepay

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.veltevel.data.prefs.TillConfigStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Starts the CastlesPay multi-app service and waits for the terminal's service status broadcasts.
 */
object CastlePayServiceHelper {
    private const val TAG = "CastlePayService"

    const val MULTI_APP_SERVICE = "com.castles.attendap.service.MultiAppService"

    /**
     * Written by startCastlesPayService and read by awaitSocketServerWarmup, which may run on
     * other threads. 0 means no successful start has happened in this process, and
     * awaitSocketServerWarmup then does not wait at all.
     */
    @Volatile
    private var lastServiceStartElapsedMs: Long = 0L

    /** Wait this long after starting MultiAppService before connecting to the socket. */
    const val SOCKET_SERVER_WARMUP_MS = 5_000L

    /**
     * After logging, it rethrows whatever startForegroundService throws. The start time is
     * recorded only on success, so a failed start never causes a warmup delay.
     */
    fun startCastlesPayService(
        context: Context,
        packageName: String,
        serviceClass: String = MULTI_APP_SERVICE
    ) {
        val intent = Intent().apply {
            component = ComponentName(packageName, serviceClass)
        }
        val app = context.applicationContext
        CastlePayTextLogger.logIntent(app, "startForegroundService $packageName / $serviceClass")
        try {
            app.startForegroundService(intent)
            Log.d(TAG, "started service: $packageName / $serviceClass")
            CastlePayTextLogger.logResponse(app, "service started OK")
            // Uses elapsedRealtime, which keeps counting through deep sleep and is not affected by
            // wall-clock changes, so the warmup arithmetic stays valid.
            lastServiceStartElapsedMs = SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start CastlesPay service", e)
            CastlePayTextLogger.logNoResponse(app, "service start failed — ${e.message ?: e}")
            throw e
        }
    }

    /**
     * Best-effort variant. It returns silently when the till is not configured for this payment
     * path or the package name is null or blank, and it logs start failures instead of rethrowing
     * them.
     */
    fun startIfConfigured(context: Context, store: TillConfigStore) {
        if (!store.isCastlePay) return
        // The value is trimmed before the blank check, so " pkg " starts the service for "pkg" and
        // an all-space value counts as unset.
        val pkg = store.castlePayPackageName?.trim()?.takeIf { it.isNotBlank() } ?: return
        try {
            startCastlesPayService(context.applicationContext, pkg)
        } catch (e: Exception) {
            Log.w(TAG, "startIfConfigured: skipped or failed (${e.message})")
            CastlePayTextLogger.log(
                context.applicationContext,
                "service: startIfConfigured failed package=$pkg",
                e
            )
        }
    }

    /**
     * If [startCastlesPayService] ran recently, wait until the listener has time to bind before socket calls.
     */
    suspend fun awaitSocketServerWarmup() {
        // Reads the volatile field once, so the check and the subtraction both use the same start
        // time.
        val started = lastServiceStartElapsedMs
        if (started <= 0L) return
        val elapsed = SystemClock.elapsedRealtime() - started
        // Example: a start 3,200 ms ago gives 5,000 - 3,200 = 1,800 ms of delay; a start 7,000 ms
        // ago gives -2,000, so the method returns at once.
        val remaining = SOCKET_SERVER_WARMUP_MS - elapsed
        if (remaining > 0) delay(remaining)
    }

    /**
     * Waits until CastlesPay broadcasts `available` for [configurePkg]. Returns false if
     * [timeoutMs] passes first.
     */
    suspend fun awaitCommandServiceAvailable(
        context: Context,
        configurePkg: String,
        timeoutMs: Long = 6_000L,
    ): Boolean = awaitTerminalIdle(context, configurePkg, timeoutMs).available

    /**
     * How a wait in [awaitTerminalIdle] resolved.
     */
    data class IdleWaitResult(
        val available: Boolean,
        val wasProcessing: Boolean,
        val elapsedMs: Long,
    )

    /**
     * Wait for the terminal's command service to report `available` for the configured package,
     * sending `check_service` broadcasts until it answers or [timeoutMs] passes.
     *
     * @param onStatus called when the terminal reports `processing`, with a human-readable hint.
     */
    suspend fun awaitTerminalIdle(
        context: Context,
        configurePkg: String,
        timeoutMs: Long = 30_000L,
        onStatus: ((String) -> Unit)? = null,
    ): IdleWaitResult = withContext(Dispatchers.Main) {
        /**
         * Runs the block on Dispatchers.Main, so setup, the Handler callbacks and the receiver,
         * which is registered without a handler and so gets broadcasts on the main thread, all
         * share one thread.
         */
        awaitTerminalIdleBlock(context, configurePkg, timeoutMs, onStatus)
    }

    private suspend fun awaitTerminalIdleBlock(
        context: Context,
        configurePkg: String,
        timeoutMs: Long,
        onStatus: ((String) -> Unit)?,
    ): IdleWaitResult = suspendCancellableCoroutine { cont ->
        val app = context.applicationContext
        // Lowercased once here; servicePackageMatches lowercases the reported package, so the
        // comparison ignores case.
        val cp = configurePkg.lowercase()
        val handler = Handler(Looper.getMainLooper())
        // Set by the first completion. PollRunnable also reads it and stops reposting itself once
        // it is set.
        val finished = AtomicBoolean(false)
        val sawAnyStatus = AtomicBoolean(false)
        val sawProcessing = AtomicBoolean(false)
        val startedAt = SystemClock.elapsedRealtime()
        // These boxes let the timeout, the poller, the receiver and the cleanup reach each other's
        // instances, which are only assigned after construction.
        val timeoutRunnable = Ref.ObjectRef<Runnable>()
        val pollRunnable = Ref.ObjectRef<Runnable>()
        val registeredReceiver = Ref.ObjectRef<BroadcastReceiver>()

        timeoutRunnable.element = TimeoutRunnable(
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
        )
        pollRunnable.element = PollRunnable(finished, app, handler)
        val receiver = StatusReceiver(
            sawAnyStatus,
            app,
            cp,
            sawProcessing,
            onStatus,
            finished,
            handler,
            timeoutRunnable,
            pollRunnable,
            registeredReceiver,
            startedAt,
            timeoutMs,
            cont,
        )
        // On cancellation CleanupHandler removes the callbacks and unregisters the receiver but
        // does not set finished; the continuation is already cancelled, so nothing resumes it.
        cont.invokeOnCancellation(CleanupHandler(handler, timeoutRunnable, pollRunnable, registeredReceiver, app))

        // Status broadcasts come from the CastlesPay app, so the receiver has to be exported.
        val filter = IntentFilter(ACTION_SERVICE_STATUS)
        // From API 33 (TIRAMISU), a receiver for broadcasts that do not come from the system must
        // declare whether it is exported; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
        // Stored after registration. Nothing can finish the wait before this point, because the
        // timeout and the first poll are posted only below.
        registeredReceiver.element = receiver

        // The timeout is armed before the first poll. Both are only posted, so they run after this
        // block returns and the coroutine has suspended.
        handler.postDelayed(timeoutRunnable.element, timeoutMs)
        handler.post(pollRunnable.element)
    }

    /**
     * Example: a reported package "Com.Acme.Pay.Svc" with configured "com.acme.pay" matches by
     * prefix. The second rule accepts any reported package containing "castles" whenever the
     * configured one also contains it. Null or blank never matches.
     */
    internal fun servicePackageMatches(servicePkg: String?, configurePkgLower: String): Boolean {
        if (servicePkg.isNullOrBlank()) return false
        val h = servicePkg.lowercase()
        return h.startsWith(configurePkgLower) ||
            (h.contains("castles") && configurePkgLower.contains("castles"))
    }

    /**
     * Sent by PollRunnable to prompt a status reply; ACTION_SERVICE_STATUS is the reply that
     * StatusReceiver listens for.
     */
    const val ACTION_CHECK_SERVICE = "android.intent.action.check_service"
    const val ACTION_SERVICE_STATUS = "android.intent.action.service_status"
}

/**
 * Ends a wait started by [CastlePayServiceHelper.awaitTerminalIdle] once: stops polling and the
 * timeout, unregisters the receiver and resumes [cont] with the result.
 */
internal fun awaitTerminalIdleFinish(
    finished: AtomicBoolean,
    handler: Handler,
    timeoutRunnable: Ref.ObjectRef<Runnable>,
    pollRunnable: Ref.ObjectRef<Runnable>,
    registeredReceiver: Ref.ObjectRef<BroadcastReceiver>,
    startedAt: Long,
    sawAnyStatus: AtomicBoolean,
    app: Context,
    timeoutMs: Long,
    sawProcessing: AtomicBoolean,
    cont: CancellableContinuation<CastlePayServiceHelper.IdleWaitResult>,
    available: Boolean,
) {
    // Only the first caller gets past compareAndSet, so a timeout that races an available
    // broadcast cannot tear down twice or resume twice.
    if (!finished.compareAndSet(false, true)) return
    handler.removeCallbacks(timeoutRunnable.element)
    handler.removeCallbacks(pollRunnable.element)
    try {
        // An exception from unregistering, such as the receiver no longer being registered, is
        // ignored so that the continuation still resumes.
        registeredReceiver.element?.let { app.unregisterReceiver(it) }
    } catch (_: Exception) {}
    registeredReceiver.element = null
    // Measured from when the suspending block started, not from when awaitTerminalIdle was called.
    val elapsed = SystemClock.elapsedRealtime() - startedAt
    if (!available) {
        Log.w(
            "CastlePayService",
            "terminal not available after ${timeoutMs}ms (status seen=${sawAnyStatus.get()})"
        )
    }
    // Skips resuming when the continuation is no longer active, for example after cancellation.
    if (cont.isActive) {
        cont.resume(CastlePayServiceHelper.IdleWaitResult(available, sawProcessing.get(), elapsed))
    }
}
