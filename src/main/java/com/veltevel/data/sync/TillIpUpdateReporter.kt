/*
 * Keeps a remote record of this till's LAN IPv4, local API port, gateway assignment and assigned
 * LAN printer in step with the device, sending only the fields that differ from what the API last
 * accepted. Callers use reportIfChanged directly, or startWatching, which hooks default-network
 * callbacks; those callbacks are debounced on the main looper and then handed to reportNow on an
 * IO coroutine. reportNow runs under a mutex, compares current values with the ones cached in
 * private shared preferences, and sends a single update. It writes the sent values back to the
 * cache only when the call succeeds, so a failed send is retried on the next trigger.
 */
package com.veltevel.data.sync

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.veltevel.data.agent.GatewayHost
import com.veltevel.data.api.TillIpUpdateApi
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.localapi.TillLocalApiController
import com.veltevel.localapi.TillLocalApiPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reports this till's LAN config to the till-ip update API.
 *
 * - IP + port: whenever this till’s LAN IPv4 or port changes (cached until it changes again).
 * - Gateway + printer: when the assigned gateway host, gateway till id, or printer changes.
 */
object TillIpUpdateReporter {
    private const val TAG = "TillIpUpdate"
    /**
     * Preferences file holding the values the API last accepted; each KEY_ entry below is compared
     * against a current value in reportNow and rewritten only after a successful send.
     */
    private const val PREFS = "till_ip_update"
    private const val KEY_IP = "reported_ip"
    private const val KEY_PORT = "reported_port"
    private const val KEY_GW_ID = "reported_gateway_till_id"
    private const val KEY_GW_HOST = "reported_gateway_host"
    private const val KEY_PRINTER_ID = "reported_printer_id"
    private const val KEY_PRINTER_ADDR = "reported_printer_address"

    /** Debounce network callbacks so the new address can settle before reporting. */
    private const val NETWORK_SETTLE_MS = 1500L

    /**
     * SupervisorJob keeps one failed report from cancelling the scope, so later reports can still
     * launch in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes reportNow so overlapping triggers cannot both read the same stale cache and send
     * the same change twice.
     */
    private val mutex = Mutex()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Volatile because it is written in startWatching and read by settleRunnable on the main
     * thread, which may be a different thread.
     */
    @Volatile
    private var watchingApp: Application? = null

    /** Reports in the background if the LAN IP, port, gateway or assigned printer changed. */
    fun reportIfChanged(context: Context, reason: String) {
        val app = context.applicationContext
        scope.launch { reportNow(app, reason) }
    }

    /**
     * Repeated calls refresh watchingApp but register the callback only once. If registration
     * throws, networkCallback stays null, so a later call tries again. The call ends with an
     * app_start report unless no ConnectivityManager is returned.
     */
    fun startWatching(application: Application) {
        watchingApp = application
        if (networkCallback != null) return
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // All three events feed the same debounce; which network changed is not used.
            override fun onAvailable(network: Network) = scheduleNetworkReport()
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = scheduleNetworkReport()
            override fun onLost(network: Network) = scheduleNetworkReport()
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (e: Throwable) {
            Log.w(TAG, "network watch not registered", e)
        }
        reportIfChanged(application, "app_start")
    }

    /**
     * Does nothing if startWatching was never called, because watchingApp is still null.
     */
    private val settleRunnable = Runnable {
        watchingApp?.let { reportIfChanged(it, "network") }
    }

    /**
     * Each call cancels the pending runnable before posting it again, so callbacks at 0 ms and
     * 1000 ms produce a single report at about 2500 ms.
     */
    internal fun scheduleNetworkReport() {
        mainHandler.removeCallbacks(settleRunnable)
        mainHandler.postDelayed(settleRunnable, NETWORK_SETTLE_MS)
    }

    /**
     * Returns silently when there is no till id or bearer token, or when nothing differs from the
     * cache.
     */
    internal suspend fun reportNow(context: Context, reason: String): Unit = mutex.withLock {
        val tillId = TillIdStore(context).tillId?.trim().orEmpty()
        if (tillId.isEmpty()) return
        val syncTokens = SyncTokenStore(context)
        val bearer = syncTokens.getBearerForSyncApiAndFunctions()?.trim().orEmpty()
        if (bearer.isEmpty()) return
        val baseUrl = syncTokens.baseUrl ?: "https://till-service.example"
        // An address rejected by GatewayHost.isUsable becomes null, and a null IP suppresses both
        // IP and port changes.
        val lanIp = TillLocalApiController.guessLanIpv4()?.trim()?.takeIf { GatewayHost.isUsable(it) }
        val port = TillLocalApiPrefs(context).getPort().toString()
        val configStore = TillConfigStore(context)
        val apiPrefs = TillLocalApiPrefs(context)
        // Local API prefs take priority and the config store is the fallback; a blank value or a
        // JSON null token means no gateway.
        val gatewayTillId = apiPrefs.getGatewayTillId().trim().ifBlank {
            configStore.flintGatewayTillId.orEmpty()
        }.takeIf { it.isNotBlank() && !GatewayHost.isJsonNullToken(it) }
        val gatewayHostRaw = apiPrefs.getAgentHost().takeIf { it.isNotBlank() }
            ?: configStore.flintGatewayHost
        // The host is kept only when a gateway id exists, so gateway fields are compared and sent
        // as a pair.
        val gatewayHost = gatewayHostForApi(gatewayHostRaw)?.takeIf { gatewayTillId != null }
        val printer = assignedLanPrinter(configStore)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ipChanged = lanIp != null && lanIp != prefs.getString(KEY_IP, null)
        val portChanged = lanIp != null && port != prefs.getString(KEY_PORT, null)
        val gatewayChanged = gatewayTillId != null && gatewayHost != null && (
            gatewayTillId != prefs.getString(KEY_GW_ID, null) ||
                gatewayHost != prefs.getString(KEY_GW_HOST, null)
            )
        val printerChanged = printer != null && (
            printer.first != prefs.getString(KEY_PRINTER_ID, null) ||
                printer.second != prefs.getString(KEY_PRINTER_ADDR, null)
            )
        // When nothing changed, no API call is made and the cache is left untouched.
        if (!ipChanged && !portChanged && !gatewayChanged && !printerChanged) return

        val update = TillIpUpdateApi.Update(
            tillId = tillId,
            ipAddress = if (ipChanged) lanIp else null,
            localApiPort = if (ipChanged || portChanged) port else null,
            gatewayTillId = if (gatewayChanged) gatewayTillId else null,
            gatewayHost = if (gatewayChanged) gatewayHost else null,
            printerId = if (printerChanged) printer?.first else null,
            printerConnectionAddress = if (printerChanged) printer?.second else null
        )
        if (!update.hasTargets()) return

        val result = TillIpUpdateApi(baseUrl, bearer).update(update)
        val summary = buildString {
            append("till-ip/update reason=$reason http=${result.httpCode}")
            if (update.ipAddress != null) append(" ip=${update.ipAddress}")
            if (update.localApiPort != null) append(" port=${update.localApiPort}")
            if (update.gatewayHost != null) append(" gateway=${update.gatewayTillId}@${update.gatewayHost}")
            if (update.printerConnectionAddress != null) append(" printer=${update.printerId}@${update.printerConnectionAddress}")
            if (!result.ok) append(" error=${result.error ?: "failed"}")
        }
        // Logged for both success and failure; on failure the error text, or "failed", is
        // appended.
        ComponentLogger.log(context, ComponentLogger.Component.ConfigSync, summary)
        // On failure the cache keeps its old values, so the same difference is detected and sent
        // on the next trigger.
        if (result.ok) {
            prefs.edit().apply {
                if (ipChanged && lanIp != null) putString(KEY_IP, lanIp)
                if (ipChanged || portChanged) putString(KEY_PORT, port)
                if (gatewayChanged && gatewayTillId != null && gatewayHost != null) {
                    putString(KEY_GW_ID, gatewayTillId)
                    putString(KEY_GW_HOST, gatewayHost)
                }
                if (printerChanged && printer != null) {
                    putString(KEY_PRINTER_ID, printer.first)
                    putString(KEY_PRINTER_ADDR, printer.second)
                }
            }.apply()
        }
    }

    /** Host for the API payload: strips scheme and path to leave a bare IPv4 or hostname. */
    fun gatewayHostForApi(raw: String?): String? {
        val sanitized = GatewayHost.sanitize(raw) ?: return null
        val s = sanitized.removePrefix("http://").removePrefix("https://")
            .substringBefore('/')
            .trim()
        return s.takeIf { it.isNotEmpty() && !GatewayHost.isJsonNullToken(it) }
    }

    /**
     * Returns the id and bare address only for LAN or Bluetooth printers. USB and cloud types, USB
     * addresses, and a blank id or address all give null. When the type is neither LAN nor
     * Bluetooth, the address itself must look like a LAN host or a MAC.
     */
    private fun assignedLanPrinter(store: TillConfigStore): Pair<String, String>? {
        val printerId = store.assignedPrinterId?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val connectionType = store.assignedPrinterConnectionType
        if (PrintersCacheStore.isUsbConnectionType(connectionType) || isCloudPrinter(connectionType)) return null
        // The return inside ifBlank leaves assignedLanPrinter itself, not just the lambda.
        val raw = store.assignedPrinterAddress?.trim().orEmpty().ifBlank { return null }
        if (PrintersCacheStore.isUsbAddress(raw)) return null
        val isLanType = PrintersCacheStore.isLanConnectionType(connectionType)
        val isBt = isBluetooth(connectionType)
        if (!isLanType && !isBt && !looksLikeLanOrMac(raw)) return null
        val address = printerConnectionAddress(raw) ?: return null
        return printerId to address
    }

    private fun isBluetooth(type: String?): Boolean {
        // Normalizing case, hyphens and spaces lets " bt " and "Bluetooth" match.
        val t = type?.trim()?.uppercase().orEmpty().replace('-', '_').replace(' ', '_')
        return t == "BT" || t == "BLUETOOTH"
    }

    private fun isCloudPrinter(type: String?): Boolean {
        val t = type?.trim()?.uppercase().orEmpty().replace('-', '_').replace(' ', '_')
        // For example, "Web-Order" normalizes to WEB_ORDER and counts as cloud; so does any type
        // containing CLOUD.
        return t.contains("CLOUD") || t == "WEB" || t == "WEB_ORDER" || t == "ORDER_SCREEN"
    }

    private fun looksLikeLanOrMac(raw: String): Boolean {
        val s = raw.trim().removePrefix("http://").removePrefix("https://").substringBefore('/')
        // A dot suggests an IPv4 or a hostname; failing that, five or more colons match a
        // colon-separated MAC.
        if (s.contains('.')) return true
        return s.count { it == ':' } >= 5
    }

    /** Bare printer address: an IPv4 without its port, else the host before ':' if it has a dot, else the address as given. */
    private fun printerConnectionAddress(raw: String): String? {
        val s = raw.trim().removePrefix("http://").removePrefix("https://").substringBefore('/').trim()
        if (s.isEmpty()) return null
        val ipHostPort = Regex("""^(\d{1,3}(?:\.\d{1,3}){3})(?::\d+)?$""").matchEntire(s)
        if (ipHostPort != null) return ipHostPort.groupValues[1]
        val host = s.substringBefore(':')
        if (host.contains('.')) return host
        return s
    }
}
