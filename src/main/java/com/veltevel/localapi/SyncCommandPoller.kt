/*
 * Runs a background loop that, while the outbound relay setting and the local HTTP server are both
 * enabled and a sync token and till id are available, fetches queued HTTP commands from the sync
 * server through HazeSyncApiClient. Each command is replayed against the till's own local API and
 * the outcome is posted back as a result. startIfEnabled checks preconditions and launches the
 * single coroutine held in runJob, and stop cancels it. ensureRunning and restart are thin entry
 * points over these two. The loop re-reads settings on every pass and backs off exponentially
 * after errors.
 */
package com.veltevel.localapi

import android.app.Application
import android.util.Log
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.network.SharedHttpClient
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillIdStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * While outbound Local API (relay) mode is enabled, polls Haze for queued HTTP commands and runs
 * them on the in-process local API, then posts results back.
 */
object SyncCommandPoller {
    private const val TAG = "SyncCommandPoller"
    private const val POLL_INTERVAL_MS = 1_500L
    private const val MAX_BACKOFF_MS = 120_000L

    /**
     * Set only once polling actually starts and cleared by stop; the loop's catch block reads it
     * and writes to the component log only when it is non-null.
     */
    private var logApp: Application? = null

    /**
     * SupervisorJob keeps the shared scope usable after the loop coroutine fails or is cancelled,
     * so a later start can launch into it again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Handle of the one poll loop; it can be non-null but inactive after the loop returns by
     * itself, which is why ensureRunning tests isActive rather than null.
     */
    private var runJob: Job? = null

    private fun logBoth(app: Application, msg: String) {
        Log.w(TAG, msg)
        ComponentLogger.log(app, ComponentLogger.Component.TillRelay, msg)
    }

    /**
     * Built from the shared client with newBuilder, so it keeps that client's configuration while
     * using its own connect, read and write timeouts for local calls.
     */
    private val http: OkHttpClient =
        SharedHttpClient.instance.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Does nothing while a loop is active; otherwise it re-runs the full precondition check, which
     * may leave polling off.
     */
    fun ensureRunning(application: Application) {
        if (runJob?.isActive == true) return
        startIfEnabled(application)
    }

    /**
     * Stopping first forces a fresh start so changed settings take effect even while a loop is
     * running; startIfEnabled stops again, which is harmless.
     */
    fun restart(application: Application) {
        stop()
        startIfEnabled(application)
    }

    fun stop() {
        // The "stopped" message is logged only when a loop had been started, so repeated stop
        // calls stay quiet.
        if (runJob != null) {
            Log.w(TAG, "command poll loop stopped")
            val app = logApp
            if (app != null) {
                ComponentLogger.log(app, ComponentLogger.Component.TillRelay, "command poll loop stopped")
            }
        }
        runJob?.cancel()
        runJob = null
        logApp = null
    }

    /**
     * Starts polling only when outbound relay is on, a sync token and till id are set and the local
     * HTTP server runs; otherwise logs why the poller stays idle.
     */
    fun startIfEnabled(application: Application) {
        val app = application.applicationContext as Application
        val prefs = TillLocalApiPrefs(app)
        val tokenStore = SyncTokenStore(app)
        // Any existing loop is cancelled before the checks, so every call leaves at most one loop
        // and a failed check also leaves polling off.
        stop()
        if (!prefs.tunnelEnabled) {
            logBoth(
                app,
                "command poll not started: outbound commands off — enable in Manager → Local API (Connect out to relay)",
            )
            return
        }
        // A missing or blank stored base URL falls back to the fixed default, and the token is
        // looked up for whichever URL results.
        val baseUrl = tokenStore.baseUrl?.trim()?.takeIf { it.isNotBlank() } ?: "https://sync-server.example"
        val syncToken = tokenStore.getTokenOrDefault(baseUrl)
        if (syncToken.isNullOrBlank()) {
            logBoth(app, "command poll not started: sync token missing (Manager → Sync)")
            return
        }
        val tillId = TillIdStore(app).tillId?.trim()?.takeIf { it.isNotBlank() }
        if (tillId == null) {
            logBoth(app, "command poll not started: till_id not configured")
            return
        }
        if (!prefs.shouldRunLocalHttpServer()) {
            logBoth(
                app,
                "command poll not started: enable LAN API or outbound toggle so local HTTP server runs",
            )
            return
        }
        logApp = app
        logBoth(
            app,
            "command poll started till_id=$tillId interval=${POLL_INTERVAL_MS}ms (GET path=commands → local http://127.0.0.1:${prefs.port})",
        )
        // The loop returns, ending the job without stop, as soon as the relay toggle or the local
        // server setting turns off, so runJob is then inactive but still set.
        runJob = scope.launch {
            var failureCount = 0
            while (true) {
                try {
                    // Settings, base URL, token and till id are re-read each pass so changes apply
                    // without a restart; a missing token or till id only waits one normal interval
                    // and does not count as a failure.
                    val currentPrefs = TillLocalApiPrefs(app)
                    if (!currentPrefs.tunnelEnabled || !currentPrefs.shouldRunLocalHttpServer()) {
                        return@launch
                    }
                    val syncBase = tokenStore.baseUrl?.trim()?.takeIf { it.isNotBlank() } ?: "https://sync-server.example"
                    val currentToken = tokenStore.getTokenOrDefault(syncBase)
                    if (currentToken == null) {
                        delay(POLL_INTERVAL_MS)
                        continue
                    }
                    val currentTillId = TillIdStore(app).tillId?.trim()?.takeIf { it.isNotBlank() }
                    if (currentTillId == null) {
                        delay(POLL_INTERVAL_MS)
                        continue
                    }
                    val ok = runPollIteration(app, currentPrefs, syncBase, currentToken, currentTillId)
                    // A successful pass resets the failure count, so the next error starts the
                    // backoff again at its smallest step.
                    if (ok) {
                        failureCount = 0
                        delay(POLL_INTERVAL_MS)
                    } else {
                        failureCount += 1
                        delay(pollBackoffMs(failureCount))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "poll error", e)
                    val loggingApp = logApp
                    if (loggingApp != null) {
                        logBoth(loggingApp, "poll iteration failed (will backoff): ${e.message}")
                    }
                    failureCount += 1
                    delay(pollBackoffMs(failureCount))
                }
            }
        }
    }

    /**
     * Backoff after [failureCount] failures: [POLL_INTERVAL_MS] * 2^n with n clamped to 1..8,
     * capped at [MAX_BACKOFF_MS].
     */
    internal fun pollBackoffMs(failureCount: Int): Long {
        // The exponent is clamped to 1..8, so a count of 0 behaves like 1. Count 1 gives 1500*2 =
        // 3000 ms and count 3 gives 12000 ms. Count 7 gives 192000 ms, which the 120000 ms cap
        // reduces.
        val exponent = failureCount.coerceAtLeast(1).coerceAtMost(8)
        val exp = POLL_INTERVAL_MS * (1L shl exponent)
        return minOf(MAX_BACKOFF_MS, exp)
    }

    /**
     * Fetches pending commands, executes each in order and posts one result per parsed command. A
     * failed result POST is logged and the next command still runs. A fetch failure propagates to
     * the caller and triggers the backoff.
     */
    internal suspend fun runPollIteration(
        app: Application,
        prefs: TillLocalApiPrefs,
        baseUrl: String,
        accessToken: String,
        tillId: String,
    ): Boolean {
        val api = HazeSyncApiClient(
            HazeSyncConfig(
                baseUrl = baseUrl,
                accessToken = accessToken,
                tillId = tillId,
            ),
            app,
        )
        val pending = api.fetchPendingCommands()
        for (row in pending) {
            // Rows that are not pending or lack a command_id are skipped without a result being
            // posted.
            val queued = parseQueuedCommand(row) ?: continue
            Log.i(TAG, "command: execute ${queued.method} ${queued.path}${queued.commandId}")
            ComponentLogger.log(
                app,
                ComponentLogger.Component.TillRelay,
                "execute ${queued.method} ${queued.path} command_id=${queued.commandId}",
            )
            val execBase = localExecutionBase(prefs)
            val localResult = executeOnLocalApi(
                localBaseUrl = execBase,
                localApiKey = prefs.getOrCreateApiKey(),
                command = queued,
            )
            val resultBody = JSONObject()
            // A local call that threw is reported as failed with a null result_status. Any HTTP
            // response, including 4xx or 5xx, is reported as completed with its real status code
            // and body.
            if (localResult.errorMessage != null) {
                resultBody.put("command_id", queued.commandId)
                resultBody.put("status", "failed")
                resultBody.put("result_status", JSONObject.NULL)
                resultBody.put("result_body", "")
                resultBody.put("error_message", localResult.errorMessage)
            } else {
                resultBody.put("command_id", queued.commandId)
                resultBody.put("status", "completed")
                resultBody.put("result_status", localResult.statusCode)
                resultBody.put("result_body", localResult.bodyStr)
                resultBody.put("error_message", JSONObject.NULL)
            }
            try {
                api.postCommandResult(resultBody)
                val statusStr = resultBody.optString("status", "")
                val rsStr = resultBody.opt("result_status")?.toString() ?: "null"
                Log.i(
                    TAG,
                    "postCommandResult ok command_id=${queued.commandId} status=$statusStr result_status=$rsStr",
                )
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.TillRelay,
                    "result POST ok command_id=${queued.commandId} status=$statusStr result_status=$rsStr",
                )
            } catch (e: Exception) {
                Log.e(TAG, "postCommandResult failed command_id=${queued.commandId}", e)
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.TillRelay,
                    "postCommandResult FAILED command_id=${queued.commandId}: ${e.message}",
                )
            }
        }
        return true
    }

    /** Base URL for executing command paths: the configured local execution URL, else the local HTTP server on 127.0.0.1. */
    private fun localExecutionBase(prefs: TillLocalApiPrefs): String {
        // A trailing slash is removed here so that appending the command path, which starts with a
        // slash, does not produce a double slash.
        val local = prefs.localCommandExecutionBaseUrl?.trim()?.trimEnd('/')
        if (!local.isNullOrBlank()) return local
        return "http://127.0.0.1:${prefs.port}"
    }

    private fun parseQueuedCommand(o: JSONObject): QueuedCommand? {
        // A row with no status field is treated as pending. The comparison ignores case, so
        // "PENDING" is also accepted.
        val status = o.optString("status", "pending")
        if (!status.equals("pending", ignoreCase = true)) return null
        val commandId = o.optString("command_id", "")
        if (commandId.isBlank()) return null
        val method = o.optString("method", "GET").ifBlank { "GET" }
        // Both a missing path and a blank path become "/", and a path such as "orders" becomes
        // "/orders".
        var path = o.optString("path", "/").ifBlank { "/" }
        if (!path.startsWith("/")) path = "/$path"
        val headers = mutableMapOf<String, String>()
        val headersObj = o.optJSONObject("headers")
        if (headersObj != null) {
            val keys = headersObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = headersObj.optString(k, "")
                // Headers with blank values are dropped; keys are copied as given.
                if (v.isNotBlank()) headers[k] = v
            }
        }
        // A JSON null or absent body becomes null, while an object, array or number body is turned
        // into its JSON text.
        val rawBody = if (o.has("body") && !o.isNull("body")) o.opt("body") else null
        val bodyStr = when (rawBody) {
            null -> null
            is String -> rawBody
            else -> rawBody.toString()
        }
        return QueuedCommand(
            commandId = commandId,
            method = method,
            path = path,
            headers = headers,
            body = bodyStr,
        )
    }

    private data class QueuedCommand(
        val commandId: String,
        val method: String,
        val path: String,
        val headers: Map<String, String>,
        val body: String?,
    )

    private data class LocalResult(
        val statusCode: Int,
        val bodyStr: String,
        val errorMessage: String?,
    )

    private fun executeOnLocalApi(
        localBaseUrl: String,
        localApiKey: String,
        command: QueuedCommand,
    ): LocalResult {
        /**
         * The query string stays in the URL. pathWithoutQuery is computed but not used below.
         */
        val pathForUrl = if (command.path.startsWith("/")) command.path else "/${command.path}"
        val pathWithoutQuery = pathForUrl.substringBefore('?')
        val urlStr = localBaseUrl.trim().trimEnd('/') + pathForUrl
        return try {
            val requestBuilder = Request.Builder().url(urlStr)
            // Host, Authorization and both API key headers from the queued command are dropped,
            // and Authorization is then set to the till's own local key. This way a relayed
            // command can never supply its own credentials to the local API.
            command.headers.forEach { (k, v) ->
                if (k.equals("Host", ignoreCase = true)) return@forEach
                if (k.equals("Authorization", ignoreCase = true)) return@forEach
                if (k.equals("X-Flint-Api-Key", ignoreCase = true)) return@forEach
                if (k.equals("X-Api-Key", ignoreCase = true)) return@forEach
                requestBuilder.header(k, v)
            }
            requestBuilder.header("Authorization", "Bearer $localApiKey")
            val method = command.method.uppercase()
            // GET and HEAD are sent without a body. DELETE carries the body only if one is
            // non-blank. Any other method always gets a JSON body, empty when none was queued,
            // because OkHttp requires a body for methods like POST.
            val request = when (method) {
                "GET" -> requestBuilder.get().build()
                "HEAD" -> requestBuilder.head().build()
                "DELETE" -> {
                    val b = command.body
                    if (b != null && b.isNotBlank()) {
                        requestBuilder.method("DELETE", b.toRequestBody(JSON_MEDIA)).build()
                    } else {
                        requestBuilder.delete().build()
                    }
                }
                else -> {
                    val body = (command.body ?: "").toRequestBody(JSON_MEDIA)
                    requestBuilder.method(command.method.uppercase(), body).build()
                }
            }
            // use closes the response after its body has been read fully into a string.
            http.newCall(request).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: ""
                LocalResult(statusCode = resp.code, bodyStr = bodyStr, errorMessage = null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "local request failed ${command.method} $urlStr", e)
            LocalResult(
                statusCode = 0,
                bodyStr = "",
                errorMessage = e.message ?: "Local API unreachable",
            )
        }
    }
}
