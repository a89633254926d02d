package com.veltevel.data.castlepay

import android.content.Context
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.localapi.TillLocalApiController

/**
 * Resolves the EFTPOS device host for CastlePay socket connections.
 *
 * Candidates are tried in order: the configured socket host, loopback, the configured till
 * IP address, then the device's LAN address.
 */
object CastlePaySocketHost {

    const val LOOPBACK_FALLBACK = "127.0.0.1"

    data class Resolved(
        val host: String,
        val source: Source
    )

    /** Ordered list of hosts to try when opening a transaction socket (deduped). */
    fun connectionCandidates(context: Context, store: TillConfigStore): List<Resolved> {
        val out = mutableListOf<Resolved>()
        store.castlePaySocketHost?.let { addCandidate(out, it, Source.CONFIG_HOST) }
        /**
         * Loopback is always added and never blank, so the list is never empty and first() in
         * resolve cannot throw.
         */
        addCandidate(out, LOOPBACK_FALLBACK, Source.LOOPBACK)
        store.tillIpAddress?.let { addCandidate(out, it, Source.CONFIG_IP_ADDRESS) }
        TillLocalApiController.guessLanIpv4()?.let { addCandidate(out, it, Source.DEVICE_LAN) }
        return out
    }

    private fun addCandidate(list: MutableList<Resolved>, host: String, source: Source) {
        val normalized = host.trim()
        if (normalized.isBlank() || list.any { it.host == normalized }) return
        list.add(Resolved(host = normalized, source = source))
    }

    /** First connection candidate. */
    fun resolve(context: Context, store: TillConfigStore): Resolved =
        connectionCandidates(context, store).first()

    enum class Source(val label: String) {
        CONFIG_HOST("till castle_pay_socket_host"),
        LOOPBACK("127.0.0.1 (on-device)"),
        CONFIG_IP_ADDRESS("till ip_address fallback"),
        DEVICE_LAN("device LAN fallback"),
    }
}
