/*
 * Waits without blocking until the terminal plugin for one package reports over broadcasts that it
 * is available, or until a hard time limit passes. It registers a service_status receiver and
 * sends one check_service broadcast. It then re-sends that broadcast every 2 s on the main looper,
 * while a timeout runnable bounds the whole wait. The receiver and the timeout both end the wait
 * through one finish step, which cleans up, logs why a failed wait failed and resumes the
 * coroutine with the readiness, the processing flag and the elapsed ms.
 */
package com.veltevel.data.castlepay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 局域网插件 idle 判定：
 *
 * ```text
 * T0       sendBroadcast(CHECK_SERVICE)，同时启动 timeoutMs 硬上限
 * T0 + 2s  起周期轮询，重复发送 CHECK_SERVICE
 * 收到本包的 service_status 且 status == available → 放行
 * status == processing → 记为终端处理中；到 timeoutMs 仍未就绪 → 超时返回
 * ```
 */
internal suspend fun awaitTerminalIdle(
    context: Context,
    configurePkg: String,
    timeoutMs: Long,
    onStatus: (String) -> Unit,
): CastlePayServiceHelper.IdleWaitResult {
    val appContext = context.applicationContext
    // A blank package returns not-ready, not-processing and 0 ms at once, with nothing registered
    // or sent. It is trimmed and lowercased the same way as the incoming package extra, so " Com.X
    // " and "com.x" match.
    val ourPkg = configurePkg.trim().lowercase().takeIf { it.isNotEmpty() }
        ?: return CastlePayServiceHelper.IdleWaitResult(false, false, 0L)
    // elapsedRealtime is monotonic, so the reported wait time is not thrown off by wall-clock
    // changes.
    val waitStartElapsed = SystemClock.elapsedRealtime()

    return suspendCancellableCoroutine { cont ->
        val finished = AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())
        val statusReceived = AtomicBoolean(false)
        // terminalProcessing：status=processing → true
        val terminalProcessing = AtomicBoolean(false)

        // lateinit lets finish refer to both runnables before they are built; both are assigned
        // before anything can call finish.
        lateinit var timeoutRunnable: Runnable
        lateinit var pollRunnable: Runnable
        var receiver: BroadcastReceiver? = null

        fun finish(ready: Boolean) {
            // compareAndSet lets only the first caller through, so an available status arriving as
            // the timeout fires still resumes the coroutine just once.
            if (!finished.compareAndSet(false, true)) return
            main.removeCallbacks(timeoutRunnable)
            main.removeCallbacks(pollRunnable)
            try { receiver?.let { appContext.unregisterReceiver(it) } } catch (_: Exception) {}
            receiver = null
            val ms = SystemClock.elapsedRealtime() - waitStartElapsed
            // The failure reason is picked in order: no broadcast for our package at all, then a
            // processing status seen at any point (the flag is never cleared), then statuses that
            // never said available.
            if (!ready) {
                when {
                    !statusReceived.get() -> CastlePayTextLogger.logNoResponse(
                        appContext,
                        "no android.intent.action.service_status broadcast within ${timeoutMs}ms"
                    )
                    terminalProcessing.get() -> CastlePayTextLogger.logNoResponse(
                        appContext, "terminal still processing after ${ms}ms"
                    )
                    else -> CastlePayTextLogger.logNoResponse(
                        appContext,
                        "android.intent.action.service_status received but never status=available (${ms}ms)",
                    )
                }
            }
            cont.resume(
                CastlePayServiceHelper.IdleWaitResult(
                    ready,
                    terminalProcessing.get(),
                    ms,
                )
            )
        }

        timeoutRunnable = Runnable { finish(false) }

        // 周期轮询：重复发送 check_service，直到判定结束
        pollRunnable = object : Runnable {
            override fun run() {
                // removeCallbacks in finish drops a pending post, but this check also stops a run
                // that was already dequeued from re-arming itself.
                if (finished.get()) return
                try {
                    appContext.sendBroadcast(Intent("android.intent.action.check_service"))
                } catch (_: Exception) {
                }
                // It re-posts itself, so check_service repeats every 2 s until finish removes it.
                main.postDelayed(this, 2_000L)
            }
        }

        val statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (finished.get()) return
                val pkg = intent?.getStringExtra("package")?.trim()?.lowercase().orEmpty()
                // Broadcasts for other packages are ignored and do not count as a received status.
                if (pkg != ourPkg) return
                statusReceived.set(true)
                val status = intent?.getStringExtra("status")?.trim()?.lowercase().orEmpty()
                // onStatus sees every status for our package, including empty or unknown ones. Any
                // status other than available or processing only sets statusReceived.
                onStatus(status)
                when (status) {
                    "available" -> finish(true)
                    "processing" -> terminalProcessing.set(true)
                }
            }
        }
        receiver = statusReceiver
        val filter = IntentFilter("android.intent.action.service_status")
        try {
            // RECEIVER_EXPORTED lets broadcasts sent by another app reach this receiver.
            appContext.registerReceiver(statusReceiver, filter, Context.RECEIVER_EXPORTED)
        } catch (e: Exception) {
            CastlePayTextLogger.log(appContext, "service_status: registerReceiver failed", e)
            // This path resumes directly, without finish. Nothing is posted yet, and it returns
            // not-ready with 0 ms and no no-response log.
            cont.resume(CastlePayServiceHelper.IdleWaitResult(false, false, 0L))
            return@suspendCancellableCoroutine
        }
        // Cancellation only removes the callbacks and the receiver. Nothing is logged, and the
        // coroutine is not resumed here.
        cont.invokeOnCancellation {
            main.removeCallbacks(timeoutRunnable)
            main.removeCallbacks(pollRunnable)
            try { receiver?.let { appContext.unregisterReceiver(it) } } catch (_: Exception) {}
        }

        // 发 check_service 请求
        try {
            CastlePayTextLogger.logIntent(appContext, "android.intent.action.check_service")
            appContext.sendBroadcast(Intent("android.intent.action.check_service"))
        } catch (e: Exception) {
            CastlePayTextLogger.logNoResponse(appContext, "check_service sendBroadcast failed — ${e.message}")
            // finish unregisters the receiver that was just registered, so a failed send leaves
            // nothing behind.
            finish(false)
            return@suspendCancellableCoroutine
        }

        // 2s 后开始轮询；超时从发送请求时起算
        main.postDelayed(pollRunnable, 2_000L)
        // The limit counts from after the first send. With timeoutMs = 10000, broadcasts go out at
        // about 0, 2, 4, 6 and 8 s before the timeout ends the wait.
        main.postDelayed(timeoutRunnable, timeoutMs)
    }
}
