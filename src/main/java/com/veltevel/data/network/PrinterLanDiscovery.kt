/*
 * Scans the device's local IPv4 /24 networks for hosts that accept TCP on the given ports.
 * localSubnetPrefixes gives the first three octets of each site-local address, scanSubnet starts
 * one probe per address and port, and isOpen makes each probe a timed connect. A semaphore caps
 * how many probes run at once.
 */
package com.veltevel.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

/** Finds printers on this device's LAN: hosts of its /24 subnets that accept TCP on a printer port. */
object PrinterLanDiscovery {

    data class Hit(val ip: String, val port: Int)

    /**
     * With one subnet and one port there are 254 probes, 48 at a time, so about 6 rounds at worst;
     * 6 × 300 ms = 1.8 s.
     */
    private const val CONNECT_TIMEOUT_MS = 300
    private const val PARALLEL_PROBES = 48

    /** Probes .1 to .254 of every site-local IPv4 /24 of the up interfaces on each of [ports]. */
    suspend fun scanSubnet(ports: Set<Int>): List<Hit> = withContext(Dispatchers.IO) {
        // Returns before reading the interfaces when there is nothing to probe.
        if (ports.isEmpty()) return@withContext emptyList()
        val prefixes = localSubnetPrefixes()
        val gate = Semaphore(PARALLEL_PROBES)
        coroutineScope {
            prefixes.flatMap { prefix ->
                (1..254).flatMap { last ->
                    ports.map { port ->
                        async {
                            gate.withPermit {
                                val ip = "$prefix.$last"
                                if (isOpen(ip, port)) Hit(ip, port) else null
                            }
                        }
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }

    private fun isOpen(ip: String, port: Int): Boolean =
        try {
            // use closes the socket whether or not connect succeeds; refusal, timeout or any other
            // exception counts as closed.
            Socket().use { it.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS) }
            true
        } catch (_: Exception) {
            false
        }

    private fun localSubnetPrefixes(): List<String> =
        try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .mapNotNull { it.hostAddress?.substringBeforeLast('.') }
                .distinct()
        } catch (_: Exception) {
            emptyList()
        }
}
