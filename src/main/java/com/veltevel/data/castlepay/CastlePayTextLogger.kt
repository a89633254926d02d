package com.veltevel.data.castlepay

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.veltevel.data.log.ComponentLogger

/**
 * Human-readable CastlePay socket / API trace (logcat tag `CastlePay` + log viewer).
 *
 * Uses a monotonic clock ([SystemClock.elapsedRealtime]) for line timestamps.
 *
 * Lifecycle per transaction/API call:
 *   beginSession → log TARGET + INTENT → endSession (drain for API response)
 */
object CastlePayTextLogger {

    const val LOGCAT_TAG = "CastlePay"
    const val LOOPBACK_HOST = "127.0.0.1"

    @Volatile
    private var sessionStartMs: Long = 0L
    /**
     * Guarded by bufferLock. Lines logged outside a session are also appended and stay until the
     * next drain or beginSession.
     */
    private val sessionBuffer = StringBuilder()
    private val bufferLock = Any()

    // ── Public logging API ────────────────────────────────────────────────────

    /** Log the TCP target before opening the socket. */
    fun logTarget(context: Context, host: String, port: Int) {
        log(context, "TARGET → $host:$port")
    }

    /** Log the outbound intent / command. */
    fun logIntent(context: Context, description: String) {
        log(context, "INTENT → $description")
    }

    /** Log the inbound response. */
    fun logResponse(context: Context, description: String) {
        log(context, "RESPONSE ← $description")
    }

    /** Log that no response was received. */
    fun logNoResponse(context: Context, detail: String) {
        log(context, "RESPONSE ← (no response — $detail)")
    }

    /** Log a Flint local API outbound call with target context. */
    fun logApi(context: Context, host: String, port: Int, requestJson: String) {
        logTarget(context, host, port)
        log(context, "API → $requestJson")
    }

    // ── Session buffer lifecycle ──────────────────────────────────────────────

    /**
     * Start a new interaction session.
     * Resets the buffer and sets t0 on the monotonic clock.
     */
    fun beginSession(context: Context, label: String) {
        // The buffer is cleared before t0 is set, so no stale lines from an earlier session
        // precede the START line.
        synchronized(bufferLock) { sessionBuffer.setLength(0) }
        sessionStartMs = SystemClock.elapsedRealtime()
        log(context, "── $label START ──")
    }

    /**
     * End the current session: log the closing lifecycle line.
     * Call [drainSessionBuffer] immediately after to get lines for an API response.
     */
    fun endSession(context: Context, label: String) {
        // The total is read before t0 is reset; afterwards elapsedMs would return 0.
        log(context, "── $label END (+${elapsedMs()}ms total) ──")
        // Reset t0 so any subsequent logs are clearly "post-session"
        sessionStartMs = 0L
    }

    /**
     * Drain and return the current session buffer content, then clear it.
     * Call this immediately after [endSession] to collect lines for an HTTP response.
     */
    fun drainSessionBuffer(): String = synchronized(bufferLock) {
        val result = sessionBuffer.toString()
        sessionBuffer.setLength(0)
        result
    }

    /** Return the elapsed milliseconds since the session t0 (0 if no active session). */
    fun elapsedMs(): Long =
        if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L

    // ── Core log ─────────────────────────────────────────────────────────────

    /** Plain message; prefixes `[+Nms]` when a session is active. */
    fun log(context: Context, message: String) {
        val line = formatLine(message)
        val app = context.applicationContext
        ComponentLogger.log(app, ComponentLogger.Component.CastlePay, line)
        Log.i(LOGCAT_TAG, line)

        // Always keep a local copy for the session buffer
        synchronized(bufferLock) {
            sessionBuffer.append(line).append('\n')
        }
    }

    fun log(context: Context, message: String, throwable: Throwable) {
        // These are two separate calls, so the message and the stack trace each get their own
        // prefix and buffer entry.
        log(context, "$message ${throwable.message ?: throwable.toString()}")
        // Stack trace gets its own lines so it's readable
        log(context, throwable.stackTraceToString())
    }

    private fun formatLine(message: String): String {
        val ms = elapsedMs()
        return if (ms > 0L) "[+${ms}ms] $message" else message
    }
}
