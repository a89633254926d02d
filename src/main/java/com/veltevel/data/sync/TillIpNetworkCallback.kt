package com.veltevel.data.sync

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Listens for network changes (Wi‑Fi ↔ mobile data ↔ offline and back) and asks
 * [TillIpUpdateReporter] to schedule a network report on each of them.
 */
private class TillIpNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        TillIpUpdateReporter.scheduleNetworkReport()
    }

    override fun onLost(network: Network) {
        TillIpUpdateReporter.scheduleNetworkReport()
    }

    /**
     * The system can call this many times for one network, and each call schedules another report.
     */
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        TillIpUpdateReporter.scheduleNetworkReport()
    }
}
