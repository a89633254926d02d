/*
 * Builds the list of gateway tills this till could pay through, or reports that there is no LAN or
 * that none answered. It takes the assigned gateway ID and this till's own ID from stored
 * settings. It probes the saved payment host first, then adds the subnet scan results, keeping one
 * entry per dedupe key and dropping this till. It returns the survivors with the assigned gateway
 * first, then the saved host, then the rest by name.
 */
package com.veltevel.data.agent

import android.content.Context
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.localapi.TillLocalApiController
import com.veltevel.localapi.TillLocalApiPrefs

/**
 * Finds gateway tills on the LAN by probing the saved payment host and scanning the subnet.
 */
internal suspend fun findGatewaysOn(context: Context): GatewayLanDiscovery.FindResult {
    val app = context.applicationContext
    val prefs = TillLocalApiPrefs(app)
    val tillStore = TillConfigStore(app)
    // The local API preference wins, and the config store's value is used only when that is blank.
    // A blank value or a JSON null token ends as null, so later checks only need to test for null.
    val assignedTillId = prefs.gatewayTillId.trim()
        .ifBlank { tillStore.flintGatewayTillId?.trim().orEmpty() }
        .takeUnless { it.isBlank() || GatewayHost.isJsonNullToken(it) }
    val ownTillId = TillIdStore(app).tillId?.trim()?.let { id ->
        id.takeUnless { it.isBlank() || GatewayHost.isJsonNullToken(it) }
    }
    val port = prefs.agentPort
    val savedPaymentHost = GatewayHost.sanitize(prefs.agentHost)
    PaymentAgentLog.payments(
        app,
        "Find gateway: scanning LAN assigned=${assignedTillId ?: "(none)"} port=$port",
    )
    ComponentLogger.log(
        app,
        ComponentLogger.Component.Payments,
        "GatewayLanDiscovery: scan assigned=${assignedTillId ?: "(none)"} port=$port",
    )
    val hasLan = !TillLocalApiController.guessLanIpv4().isNullOrBlank()
    // NoLan is returned only when both are missing. With a saved host but no LAN IP, the saved
    // host is still probed.
    if (!hasLan && savedPaymentHost == null) {
        PaymentAgentLog.payments(app, "Find gateway: no LAN IP on this till")
        return GatewayLanDiscovery.FindResult.NoLan
    }

    // Insertion order is kept and putIfAbsent keeps the first entry for a key, so a saved-host hit
    // beats a later scan hit with the same key.
    val byUrl = linkedMapOf<String, GatewayLanDiscovery.FoundGateway>()
    fun add(g: GatewayLanDiscovery.FoundGateway) {
        // This till is dropped here too, because the saved-host probe is not filtered by
        // ownTillId.
        if (ownTillId != null && g.tillId.equals(ownTillId, ignoreCase = true)) return
        byUrl.putIfAbsent(GatewayLanDiscovery.dedupeKey(g), g)
    }

    if (savedPaymentHost != null) {
        GatewayLanDiscovery.probeHealth(prefs.agentBaseUrl())?.let {
            if (GatewayLanDiscovery.isCandidate(it, assignedTillId)) add(it)
        }
    }
    GatewayLanDiscovery.scanSubnet(assignedTillId, ownTillId, port).forEach { add(it) }
    if (byUrl.isEmpty()) {
        PaymentAgentLog.payments(app, "Find gateway: no card terminals on LAN")
        return GatewayLanDiscovery.FindResult.NotFound
    }
    val candidates = byUrl.values
        .sortedWith(
            compareByDescending<GatewayLanDiscovery.FoundGateway> {
                assignedTillId != null && it.tillId.equals(assignedTillId, ignoreCase = true)
            }.thenByDescending {
                savedPaymentHost != null &&
                    it.hostUrl.trimEnd('/').equals(savedPaymentHost.trimEnd('/'), ignoreCase = true)
            }.thenBy { it.tillName?.lowercase() ?: it.ip },
        )
    PaymentAgentLog.payments(
        app,
        "Find gateway: ${candidates.size} candidate(s) " +
            candidates.joinToString { "${it.tillName ?: it.tillId ?: it.ip}(${it.tillId})" },
    )
    return GatewayLanDiscovery.FindResult.Found(
        gateways = candidates,
        assignedTillId = assignedTillId,
        currentHostUrl = savedPaymentHost,
    )
}
