/*
 * Finds payment gateways on the LAN and saves the one the user picks. findGateways first probes
 * the stored agent host, then probes every host in each /24 range of this device's site-local IPv4
 * addresses, with at most MAX_PARALLEL probes running at once. Each probe reads /api/v1/health
 * into a FoundGateway, and only hosts that pass isCandidate are kept. The results are deduplicated
 * and the assigned till is moved to the front. findGateways writes nothing; applySelectedGateway
 * then saves the chosen result to two settings stores and a per-till MAC cache.
 */
package com.veltevel.data.agent

import android.content.Context
import android.util.Log
import com.veltevel.data.network.SharedHttpClient
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.sync.TillIpUpdateReporter
import com.veltevel.localapi.TillLocalApiPrefs
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Finds this till's payment gateway on the LAN.
 *
 * Probes the last-known host first, then runs parallel `/api/v1/health`
 * probes across the subnet, filtering by the identity info /health exposes.
 */
object GatewayLanDiscovery {

    private const val TAG = "GatewayLanDiscovery"
    /**
     * Preferences file that holds, for each till id, the last MAC and host URL. It is written only
     * by rememberMac.
     */
    private const val PREFS = "flint_gateway_lan_discovery"
    private const val KEY_LAST_HOST_PREFIX = "host_"
    private const val KEY_MAC_PREFIX = "mac_"

    /** Maximum number of concurrent health probes. */
    private const val MAX_PARALLEL = 48
    /**
     * Each probe is capped by a 1050 ms call timeout. A /24 range of 254 hosts at 48 probes at a
     * time takes six waves, so in the worst case a sweep of one range takes about 6.3 seconds.
     */
    private const val CONNECT_TIMEOUT_MS = 350L
    private const val READ_TIMEOUT_MS = 500L

    data class FoundGateway(
        val hostUrl: String,
        val ip: String,
        val port: Int,
        val tillId: String,
        val macAddress: String?,
        val tillName: String?,
        val isGateway: Boolean = false,
        val agentMode: Boolean = false,
    )

    /**
     * Outcome of findGateways. Found always carries at least one gateway.
     */
    sealed class FindResult {
        /**
         * @param currentHostUrl currently persisted `http://ip:port`, or null if unset
         */
        data class Found(
            val gateways: List<FoundGateway>,
            val assignedTillId: String?,
            val currentHostUrl: String?,
        ) : FindResult()

        data object NotFound : FindResult()
        data object NoLan : FindResult()
    }

    /**
     * Scan the LAN and return discoverable gateways. Does not persist anything.
     */
    suspend fun findGateways(context: Context): FindResult = withContext(Dispatchers.IO) {
        val localApi = TillLocalApiPrefs(context)
        val tillConfig = TillConfigStore(context)

        // An id that is blank after trimming counts as no assignment. This id both admits
        // non-gateway hosts in isCandidate and sets the sort order below.
        val assignedTillId = localApi.getGatewayTillId()?.trim()?.takeIf { it.isNotEmpty() }

        val currentHost = localApi.getAgentHost()

        val gateways = mutableListOf<FoundGateway>()
        val port = currentHost?.substringAfterLast(':')?.toIntOrNull() ?: 8888
        // Used only in the sweep, to drop this till's own health reply.
        val ownTillId = TillIdStore(context).tillId

        // Try the last-known host first, then sweep the subnet.
        if (currentHost != null) {
            probeHealth(currentHost)?.takeIf { isCandidate(it, assignedTillId) }?.let { gateways += it }
        }

        // A gateway found by the direct probe and again by the sweep appears twice here; the
        // distinctBy below removes the copy.
        gateways += scanSubnet(assignedTillId, ownTillId, port)

        // distinctBy keeps the first copy, so the direct-probe entry wins. The sort is stable, so
        // the assigned till moves to the front and the others keep their order.
        val deduped = gateways
            .distinctBy { dedupeKey(it) }
            .sortedWith(compareByDescending { gw ->
                assignedTillId != null && gw.tillId.equals(assignedTillId, ignoreCase = true)
            })

        Log.d(TAG, "[discovery] ${deduped.size} gateway(s): ${deduped.joinToString { "${it.tillName ?: it.tillId}@${it.ip}" }}")

        return@withContext when {
            deduped.isNotEmpty() -> FindResult.Found(
                gateways = deduped,
                assignedTillId = assignedTillId,
                currentHostUrl = currentHost,
            )
            else -> FindResult.NotFound
        }
    }

    /**
     * Apply the given gateway as this till's payment gateway. Caller passes the
     * FoundGateway chosen by the user. Persists host + till id and enables
     * card-capture-via-agent.
     *
     * Also calls [TillIpUpdateReporter.reportIfChanged].
     */
    fun applySelectedGateway(context: Context, found: FoundGateway) {
        // Every store, the log and the reporter get the application context.
        val app = context.applicationContext
        val localApi = TillLocalApiPrefs(app)
        val tillConfig = TillConfigStore(app)

        // The same host and till id are written to both TillLocalApiPrefs and TillConfigStore.
        localApi.setAgentHost(found.hostUrl)
        localApi.setGatewayTillId(found.tillId)
        localApi.setCardCaptureViaAgent(true)

        tillConfig.flintGatewayHost = found.hostUrl
        tillConfig.flintGatewayTillId = found.tillId

        rememberMac(app, found)

        PaymentAgentLog.payments(
            app,
            "Find gateway: using ${found.hostUrl} till=${found.tillId} name=${found.tillName ?: "(none)"}",
        )

        TillIpUpdateReporter.reportIfChanged(app, reason = "find_gateway")
    }

    private fun rememberMac(context: Context, found: FoundGateway) {
        // With no MAC, nothing is written, so the last host for that till is not recorded either.
        val mac = found.macAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_MAC_PREFIX + found.tillId, mac)
            .putString(KEY_LAST_HOST_PREFIX + found.tillId, found.hostUrl)
            .apply()
    }

    /**
     * The key uses tillId exactly as given, so the lookup is case-sensitive. It returns the
     * trimmed MAC, or null if the MAC is missing or blank.
     */
    fun cachedMacForTill(context: Context, tillId: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MAC_PREFIX + tillId, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    // ── Scanning ──────────────────────────────────────────────────────────────

    internal fun isCandidate(found: FoundGateway, assignedTillId: String?): Boolean {
        // A host that reports itself as a gateway or in agent mode always passes. Any other host
        // passes only if its till id matches the assigned id, ignoring case.
        if (found.isGateway || found.agentMode) return true
        return !assignedTillId.isNullOrBlank() &&
            found.tillId.equals(assignedTillId, ignoreCase = true)
    }

    internal fun dedupeKey(found: FoundGateway): String = "${found.tillId.lowercase()}|${found.ip}|${found.port}"

    internal suspend fun scanSubnet(
        assignedTillId: String?,
        ownTillId: String?,
        port: Int,
    ): List<FoundGateway> = coroutineScope {
        // /24 prefixes of this device's site-local IPv4 addresses.
        val ranges = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .mapNotNull { it.hostAddress?.substringBeforeLast('.') }
                .distinct()
        }.getOrDefault(emptyList())
        if (ranges.isEmpty()) return@coroutineScope emptyList()
        // One semaphore covers all ranges, so the number of probes in flight stays at 48 or fewer
        // in total. All 254 coroutines per range are created at once, but they wait here for a
        // permit.
        val sem = Semaphore(MAX_PARALLEL)
        ranges.flatMap { subnet ->
            (1..254)
                .map { host ->
                    async {
                        sem.withPermit {
                            // probeHealth blocks. It runs on the caller's dispatcher, which
                            // findGateways sets to Dispatchers.IO.
                            probeHealth("http://$subnet.$host:$port")
                        }
                    }
                }
        }.awaitAll()
            .filterNotNull()
            .filter { ownTillId == null || !it.tillId.equals(ownTillId, ignoreCase = true) } // skip self
            .filter { isCandidate(it, assignedTillId) }
    }

    /**
     * GET `baseUrl/api/v1/health` and parse the gateway identity it reports;
     * null when the host is unusable, unreachable or reports no till.
     */
    internal fun probeHealth(baseUrl: String): FoundGateway? {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isBlank() || !GatewayHost.isUsable(base)) return null
        val url = "$base/api/v1/health"
        // Builds a client from the shared one with short timeouts. Retries are turned off, so a
        // dead address fails once instead of being tried again.
        val client = SharedHttpClient.instance.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(1050L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
        return try {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string().orEmpty()
                val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
                val ok = json.optBoolean("ok", false)
                // A reply is accepted if ok is true or a till_id key is present at all. After
                // that, the id must still be non-blank and not a JSON null token.
                if (!ok && json.opt("till_id") == null) return null
                val tillId = json.optString("till_id", "").trim()
                if (tillId.isBlank()) return null
                if (GatewayHost.isJsonNullToken(tillId)) return null
                val ip = json.optString("ip_address", "").trim().takeIf {
                    it.isNotEmpty() && !GatewayHost.isJsonNullToken(it)
                } ?: base.removePrefix("http://").removePrefix("https://").substringBefore(':')
                if (!GatewayHost.isUsable(ip)) return null
                // The port is chosen in this order: a positive local_api_port from the reply, then
                // the port of the probed URL, then 8888.
                val advertisedPort = json.optInt("local_api_port", 0).takeIf { it > 0 }
                    ?: base.substringAfterLast(':').toIntOrNull()
                    ?: 8888
                FoundGateway(
                    hostUrl = "http://$ip:$advertisedPort",
                    ip = ip,
                    port = advertisedPort,
                    tillId = tillId,
                    macAddress = json.optString("mac_address", "").trim().takeIf {
                        it.isNotEmpty() && !GatewayHost.isJsonNullToken(it)
                    },
                    tillName = json.optString("till_name", "").trim().takeIf {
                        it.isNotEmpty() && !GatewayHost.isJsonNullToken(it)
                    },
                    isGateway = json.optBoolean("is_gateway", false),
                    agentMode = json.optBoolean("agent_mode", false),
                )
            }
        } catch (e: Exception) {
            // Timeouts, refused connections and other failures are logged at debug level and count
            // as a miss.
            Log.d(TAG, "probe miss $url: ${e.message}")
            null
        }
    }
}
