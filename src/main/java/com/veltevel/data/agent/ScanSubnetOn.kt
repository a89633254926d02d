/*
 * Probes every address from .1 to .254 on this till's /24 and collects the gateways that answer
 * and count as candidates. All 254 coroutines start at once on the IO dispatcher, and the
 * semaphore limits how many probes run together. Any hit from this till's own ID is skipped.
 */
package com.veltevel.data.agent

import com.veltevel.localapi.TillLocalApiController
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Probes every other host on this till's /24 subnet for a gateway, at most 48 at a time. */
internal suspend fun CoroutineScope.scanSubnetOn(
    port: Int,
    ownTillId: String?,
    assignedTillId: String?,
): List<GatewayLanDiscovery.FoundGateway> {
    val selfIp = TillLocalApiController.guessLanIpv4() ?: return emptyList()
    val parts = selfIp.split('.')
    if (parts.size != 4) return emptyList()
    val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
    // If the last part is not a number, no address is skipped as self.
    val selfLast = parts[3].toIntOrNull()
    // Coroutines on IO threads add to this list concurrently, so it has to be a thread-safe list.
    val found = CopyOnWriteArrayList<GatewayLanDiscovery.FoundGateway>()
    val gate = Semaphore(permits = 48)
    (1..254).map { last ->
        async(Dispatchers.IO) {
            // Self is skipped before taking a permit, so it never holds one of the 48 slots.
            if (selfLast != null && last == selfLast) return@async
            gate.withPermit {
                val ip = "$prefix.$last"
                val base = "http://$ip:$port"
                val hit = GatewayLanDiscovery.probeHealth(base) ?: return@withPermit
                if (ownTillId != null && hit.tillId.equals(ownTillId, ignoreCase = true)) {
                    return@withPermit
                }
                if (GatewayLanDiscovery.isCandidate(hit, assignedTillId)) {
                    found.add(hit)
                }
            }
        }
    }.awaitAll()
    // The result follows the order in which probes finished, not address order.
    return found.toList()
}
