/*
 * Produces a colon-separated, uppercase MAC-style string for the device. resolveMacAddress tries
 * its sources in a fixed order: network interfaces, sysfs address files, then the Wi-Fi manager.
 * It returns the first usable value. If all three fail, it derives an address from the Android ID
 * or a random UUID and saves it in private shared preferences, so later calls repeat it. Each
 * probe catches its own errors and returns null instead of throwing.
 */
package com.veltevel.data.api

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

/**
 * Returns a network identifier for the device.
 *
 * Tries several sources and falls back to a stable locally generated MAC.
 */
object DeviceNetworkIdentity {

    private const val PREFS = "haze_device_identity"
    private const val KEY_STABLE_MAC = "stable_mac_fallback"

    fun resolveMacAddress(context: Context): String {
        // Earlier sources win, so the saved fallback is used or written only when all three probes
        // return null.
        guessMacFromNetworkInterface()?.let { return it }
        guessMacFromSysfs()?.let { return it }
        guessMacFromWifiManager(context)?.let { return it }
        return stableMacFallback(context)
    }

    private fun guessMacFromNetworkInterface(): String? {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .firstNotNullOfOrNull { intf ->
                    if (!intf.isUp || intf.isLoopback) return@firstNotNullOfOrNull null
                    val mac = intf.hardwareAddress ?: return@firstNotNullOfOrNull null
                    if (mac.isEmpty()) return@firstNotNullOfOrNull null
                    formatMac(mac)?.takeIf { it != "00:00:00:00:00:00" }
                }
        } catch (_: Exception) {
            null
        }
    }

    private fun guessMacFromSysfs(): String? {
        // Names are tried in this order; a missing file throws, the error is ignored, and the loop
        // moves on to the next name.
        val candidates = listOf("wlan0", "eth0", "ap0")
        for (name in candidates) {
            try {
                val file = File("/sys/class/net/$name/address")
                val raw = file.readText().trim()
                if (raw.isNotEmpty() && !raw.equals("00:00:00:00:00:00", ignoreCase = true)) {
                    return raw.uppercase()
                }
            } catch (_: Throwable) {
                // ignore
            }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun guessMacFromWifiManager(context: Context): String? {
        return try {
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
            @Suppress("DEPRECATION")
            val raw = wm.connectionInfo?.macAddress?.trim().orEmpty()
            // An empty result or "02:00:00:00:00:00" counts as no answer.
            if (raw.isEmpty() || raw == "02:00:00:00:00:00") null else raw.uppercase()
        } catch (_: Exception) {
            null
        }
    }

    private fun stableMacFallback(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored non-blank value is reused, which keeps the result the same across calls.
        prefs.getString(KEY_STABLE_MAC, null)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        // If ANDROID_ID is null, blank or equal to the excluded constant, a random UUID seeds the
        // address instead; that value then stays the same only through the saved preference.
        val seed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: UUID.randomUUID().toString()

        val bytes = seed.toByteArray(Charsets.UTF_8)
        // Seed bytes repeat to fill six octets: seed "ab" gives 61 62 61 62 61 62, and after the
        // next line it becomes 63:62:61:62:61:62.
        val mac = ByteArray(6) { i -> bytes[i % bytes.size] }
        // Mark as locally administered (bit 1 of first octet)
        mac[0] = (mac[0].toInt() or 0x02).toByte()
        val formatted = formatMac(mac) ?: "02:00:00:00:00:01"
        // apply() saves in the background, and the value is returned right away.
        prefs.edit().putString(KEY_STABLE_MAC, formatted).apply()
        return formatted
    }

    private fun formatMac(mac: ByteArray): String? {
        if (mac.size != 6) return null
        // Each byte becomes two uppercase hex digits, so a negative byte such as -1 prints as FF.
        return mac.joinToString(":") { b -> "%02X".format(b) }
    }
}
