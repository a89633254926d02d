/*
 * Writes timestamped, session-tagged trace lines for a payment flow to both Logcat and a
 * configurable component log. Each public entry point builds a one-line detail string from a start
 * or end event, an intent, a JSON payload or an error, and passes it to the private log. That
 * method adds the time, the current session id and the event kind to the front of the line. The
 * session id is the only shared state: startSession sets it and endSession clears it, so lines
 * written outside a session carry "no-session". Intent extras and JSON payloads go through the
 * same steps: keys are sorted, capped at 20, and masked by sanitize.
 */
package com.veltevel.data.log

import android.content.Context
import android.content.Intent
import android.util.Log
import com.veltevel.data.prefs.TillConfigStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object PaymentTraceLogger {
    private const val TAG = "PaymentTrace"
    private const val PEER_PACKAGE_ZEAL = "com.zealpay.smartpos"
    private const val PEER_PACKAGE_KINETIC = "com.kineticsmart"
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * Holds the current session id, or null when no session is open; it is written only by
     * startSession and endSession.
     */
    private val activeSession = AtomicReference<String?>(null)

    /**
     * A new TillConfigStore is built for every line written, so the target component is looked up
     * per line and not cached here.
     */
    private fun targetComponent(context: Context) =
        TillConfigStore(context).paymentTraceLogComponent()

    fun startSession(context: Context, txnId: String, amountPence: Int, source: String) {
        val stamp = timeFormat.format(Date())
        // Produces ids such as sess-14:03:07.125-3f2a9c1b: the start time plus the first 8
        // characters of a random UUID. Calling start again while a session is open replaces the id
        // without writing an end line.
        val id = "sess-$stamp-${UUID.randomUUID().toString().take(8)}"
        activeSession.set(id)
        // The id is set before this call, so the SESSION_START line already carries the new
        // session id.
        log(
            context = context,
            kind = "SESSION_START",
            source = source,
            detail = "txnId=$txnId amountPence=$amountPence",
        )
    }

    fun endSession(context: Context, source: String, result: String) {
        log(
            context = context,
            kind = "SESSION_END",
            source = source,
            detail = "result=$result",
        )
        // The id is cleared only after the end line is written, so SESSION_END still shows the id
        // of the session that is closing.
        activeSession.set(null)
    }

    fun logIntentOutbound(context: Context, source: String, intent: Intent, note: String? = null) {
        val extras = summarizeExtras(intent)
        val detail = buildString {
            append("action=").append(intent.action ?: "(none)")
            // An outbound intent with no explicit package is reported as (implicit), while the
            // inbound variant prints (none) in that case.
            append(" package=").append(intent.`package` ?: "(implicit)")
            append(" component=").append(intent.component?.flattenToShortString() ?: "(none)")
            append(" peer=").append(detectPeer(intent))
            append(" extras=").append(extras)
            if (!note.isNullOrBlank()) append(" note=").append(note)
        }
        log(context, "OUTBOUND_INTENT", source, detail)
    }

    fun logBroadcastInbound(context: Context, source: String, intent: Intent, note: String? = null) {
        val extras = summarizeExtras(intent)
        val detail = buildString {
            append("action=").append(intent.action ?: "(none)")
            append(" package=").append(intent.`package` ?: "(none)")
            append(" component=").append(intent.component?.flattenToShortString() ?: "(none)")
            append(" peer=").append(detectPeer(intent))
            append(" extras=").append(extras)
            if (!note.isNullOrBlank()) append(" note=").append(note)
        }
        log(context, "INBOUND_BROADCAST", source, detail)
    }

    fun logJsonEvent(context: Context, source: String, kind: String, payload: JSONObject) {
        log(context, kind, source, summarizeJson(payload))
    }

    fun logError(context: Context, source: String, stage: String, message: String, throwable: Throwable? = null) {
        val cause = throwable?.message?.takeIf { it.isNotBlank() }
        val detail = buildString {
            append("stage=").append(stage)
            append(" message=").append(message)
            if (cause != null) append(" cause=").append(cause)
        }
        log(context, "ERROR", source, detail)
        // The stack trace is sent only to the component log, not to Logcat, and appears as a
        // separate entry after the ERROR line.
        throwable?.let { ComponentLogger.log(context, targetComponent(context), it.stackTraceToString()) }
    }

    private fun log(context: Context, kind: String, source: String, detail: String) {
        val ts = timeFormat.format(Date())
        val session = activeSession.get() ?: "no-session"
        // Example: "14:03:09.402 | sess-14:03:07.125-3f2a9c1b | ERROR | checkout | stage=pay
        // message=timeout".
        val line = "$ts | $session | $kind | $source | $detail"
        Log.d(TAG, line)
        ComponentLogger.log(context, targetComponent(context), line)
    }

    private fun summarizeExtras(intent: Intent): String {
        val bundle = intent.extras ?: return "{}"
        val keys = bundle.keySet().sorted()
        if (keys.isEmpty()) return "{}"
        // Keys are sorted before the cap, so the same first 20 are always shown. For example, 25
        // keys give 20 pairs followed by ",...(25 keys)".
        val body = keys.take(20).joinToString(",") { key ->
            "$key=${sanitize(key, bundle.get(key))}"
        }
        return "{${body}${if (keys.size > 20) ",...(${keys.size} keys)" else ""}}"
    }

    private fun summarizeJson(obj: JSONObject): String {
        val keys = obj.keys().asSequence().toList().sorted()
        if (keys.isEmpty()) return "{}"
        val body = keys.take(20).joinToString(",") { key ->
            "$key=${sanitize(key, obj.opt(key))}"
        }
        return "{${body}${if (keys.size > 20) ",...(${keys.size} keys)" else ""}}"
    }

    // Masks the value when its key or its text hints at a credential.
    private fun sanitize(key: String, value: Any?): String {
        val raw = value?.toString() ?: "null"
        // The key and value are lowercased and checked together, so a key like API_Token and a
        // value that contains "password" are both masked.
        val lower = "$key=$raw".lowercase(Locale.US)
        if (lower.contains("token") || lower.contains("secret") || lower.contains("password")) {
            return "***"
        }
        // Newlines are escaped so each record stays on one log line, and the result is then cut to
        // 300 characters.
        return raw.replace("\n", "\\n").take(300)
    }

    private fun detectPeer(intent: Intent): String {
        val action = intent.action.orEmpty()
        val pkg = intent.`package`.orEmpty()
        val extras = summarizeExtras(intent)
        // Branches are tried in order: the first peer's package, action and extras checks all come
        // before the second peer's checks. Extras text is examined only for the first peer.
        return when {
            pkg.contains(PEER_PACKAGE_ZEAL, ignoreCase = true) -> PEER_PACKAGE_ZEAL
            action.contains("zeal", ignoreCase = true) -> PEER_PACKAGE_ZEAL
            extras.contains("zeal", ignoreCase = true) -> "com.zealpay.smartpos"
            pkg.contains(PEER_PACKAGE_KINETIC, ignoreCase = true) -> PEER_PACKAGE_KINETIC
            action.contains("kineticsmart", ignoreCase = true) -> PEER_PACKAGE_KINETIC
            else -> "unknown"
        }
    }
}
