/*
 * Runs a fixed sequence of connectivity checks for printer troubleshooting and returns one
 * DiagnosticResult per check, each pairing a status with staff-facing wording. runDiagnostics
 * drives everything on the IO dispatcher, calling the private helpers for the device address, the
 * subnet comparison, TCP and reachability probes and the default gateway. Printer targets are
 * split by PrintersCacheStore.isUsbAddress, so network targets get socket probes and USB targets
 * go to UsbEscPosPrinter.connectedSummary. Every helper turns exceptions into null or false, so a
 * failed probe becomes a FAIL or SKIP row rather than an error.
 */
package com.veltevel.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.print.UsbEscPosPrinter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Diagnoses network connectivity for printing troubleshooting.
 * Each check includes an explanation and a suggested fix so staff know what to do.
 */
class NetworkDiagnostics(private val context: Context) {

    /**
     * One row of the report: label names the check, detail holds the short technical finding
     * (addresses, USB summary), and explanation and suggestedFix are the plain-language texts
     * chosen by the same outcome as status.
     */
    data class DiagnosticResult(
        val label: String,
        val status: Status,
        val detail: String,
        val explanation: String,
        val suggestedFix: String
    ) {
        /**
         * SKIP is produced only by the router check, when no default gateway can be read; every
         * other check yields OK or FAIL.
         */
        enum class Status { OK, FAIL, SKIP }
    }

    /**
     * host is either an IPv4 address or hostname for TCP printing, or a value
     * PrintersCacheStore.isUsbAddress recognises as USB; port is used only for network targets.
     */
    data class PrinterTarget(val label: String, val host: String, val port: Int = 9100)

    /**
     * Runs full network diagnostics in order:
     * 1. Device on network (has local IP)
     * 2. Same subnet as the first network printer
     * 3. Can reach each network printer on its port
     * 4. USB printers attached
     * 5. Internet reachable (8.8.8.8:53)
     * 6. Can reach router (default gateway), skipped if no gateway is found
     */
    suspend fun runDiagnostics(printerTargets: List<PrinterTarget>): List<DiagnosticResult> = withContext(Dispatchers.IO) {
        /**
         * Rows are appended in check order, so callers can show the list as-is; the subnet row and
         * the per-printer rows may be absent, so the list length varies.
         */
        val results = mutableListOf<DiagnosticResult>()

        // 1. Device is on network
        val deviceIp = getDeviceLocalIp()
        /**
         * The device address found here gates the subnet check below; when it is null that check
         * is skipped entirely, not reported as FAIL.
         */
        results.add(
            DiagnosticResult(
                "Device on network",
                if (deviceIp != null) DiagnosticResult.Status.OK else DiagnosticResult.Status.FAIL,
                if (deviceIp != null) deviceIp else "No local IP (WiFi/Ethernet may be off)",
                if (deviceIp != null)
                    "This tablet is connected to WiFi or ethernet and has an address ($deviceIp). Without this, nothing can talk to the printer or the internet."
                else
                    "The tablet isn't connected properly.",
                if (deviceIp != null)
                    "No action needed. Stay connected to this network."
                else
                    "1. Go to Admin → System Tools → Network settings to open WiFi.\n2. Turn WiFi on and connect to your venue's network (not guest WiFi if printers use staff WiFi).\n3. If using ethernet, check the cable is plugged in."
            )
        )

        // Separate network printers (reachable over TCP) from USB printers
        val networkPrinters = printerTargets.filter { !PrintersCacheStore.isUsbAddress(it.host) }
        /**
         * The two filters use the same predicate negated, so each target lands in exactly one list
         * and duplicates stay duplicated.
         */
        val usbPrinters = printerTargets.filter { PrintersCacheStore.isUsbAddress(it.host) }

        // 2. Same subnet as network printers
        if (deviceIp != null && networkPrinters.isNotEmpty()) {
            // Only the first network printer is compared; later printers on another subnet produce
            // no subnet row, only their own reachability row.
            val firstTarget = networkPrinters.first()
            val sameSubnet = isLikelySameSubnet(deviceIp, firstTarget.host)
            results.add(
                DiagnosticResult(
                    "Same network as printer",
                    if (sameSubnet) DiagnosticResult.Status.OK else DiagnosticResult.Status.FAIL,
                    if (sameSubnet)
                        "Device $deviceIp and printer ${firstTarget.host} are on the same network"
                    else
                        "Device $deviceIp and printer ${firstTarget.host} may be on different networks",
                    if (sameSubnet)
                        "The tablet and printer are on the same network (same first numbers in their addresses). That's what we need for printing."
                    else
                        "The tablet and printer have different address patterns. They might be on different WiFi networks (e.g. guest vs staff), or the printer IP was set up wrong.",
                    if (sameSubnet)
                        "No action needed. Both devices are on the correct network."
                    else
                        "1. Go to Admin → System Tools → Network settings and connect the tablet to the same WiFi as the printer.\n2. Or update the printer IP in Tillora back office to match the printer's actual address (printed on its config label or in its menu).\n3. Avoid guest WiFi—printers are usually on the main network."
                )
            )
        }

        // 3. Can reach each network printer (on its configured port)
        for (target in networkPrinters) {
            // Printers are probed one after another with a 3000 ms connect timeout each, so
            // several unreachable printers add roughly three seconds apiece to the total run.
            val reachable = isPortReachable(target.host, target.port, 3000)
            val host = target.host
            results.add(
                DiagnosticResult(
                    "Printer ${target.label}",
                    if (reachable) DiagnosticResult.Status.OK else DiagnosticResult.Status.FAIL,
                    if (reachable) "Printer at $host is responding" else "Cannot reach printer at $host",
                    if (reachable)
                        "The tablet successfully connected to this printer. It should be able to send print jobs."
                    else
                        "The tablet tried to talk to the printer and got no reply.",
                    if (reachable)
                        "No action needed. Printer is ready to receive jobs."
                    else
                        "1. Check the printer is switched on and not in sleep (tap a button or print a test page).\n" +
                        "2. Verify the IP in Tillora back office matches the printer's address (check its menu or label).\n" +
                        "3. Use Admin → System Tools → Network settings to ensure the tablet is on the same WiFi as the printer.\n" +
                        "4. Try power cycling the printer (off for 10 seconds, then on).\n" +
                        "5. If using ethernet, check the cable is plugged in."
                )
            )
        }

        // 4. USB printers attached
        for (target in usbPrinters) {
            // A null summary means no matching device was found (or permission is missing, per the
            // text below); a non-null summary is shown verbatim as the detail.
            val summary = UsbEscPosPrinter.connectedSummary(context, target.host)
            val attached = summary != null
            results.add(
                DiagnosticResult(
                    "USB printer ${target.label}",
                    if (attached) DiagnosticResult.Status.OK else DiagnosticResult.Status.FAIL,
                    summary ?: "No USB printer connected",
                    if (attached)
                        "A USB printer is attached to this till. Receipts and tickets can print over the USB cable."
                    else
                        "This station is set to a USB printer, but none is attached (or the tablet has not been granted USB permission).",
                    if (attached)
                        "No action needed. USB printer is ready. If the first print after plugging in fails, allow USB permission when Android asks."
                    else
                        "1. Plug the printer into the till USB port (OTG adapter if this is a phone/tablet).\n" +
                        "2. Switch the printer on.\n" +
                        "3. When Android asks, allow Tillora to access the USB device.\n" +
                        "4. Confirm the printer in back office uses connection type USB."
                )
            )
        }

        // 5. Internet reachable
        val internetOk = isPortReachable("8.8.8.8", 53, 3000)
        /**
         * A TCP connect to port 53 of a public DNS server stands in for internet access; it runs
         * even when the device has no local address, in which case it simply fails.
         */
        results.add(
            DiagnosticResult(
                "Internet reachable",
                if (internetOk) DiagnosticResult.Status.OK else DiagnosticResult.Status.FAIL,
                if (internetOk) "Internet connection works" else "No internet connection",
                if (internetOk)
                    "The tablet can reach the internet. Sync, cloud features and updates will work."
                else
                    "The tablet cannot reach the internet.",
                if (internetOk)
                    "No action needed. Internet is working."
                else
                    "1. Go to Admin → System Tools → Network settings and check which WiFi the tablet is on—try switching networks if needed.\n" +
                    "2. Open a website in the browser—if it fails too, the WiFi has no internet.\n" +
                    "3. Restart the router (unplug for 30 seconds, then plug back in).\n" +
                    "4. Check with staff if broadband or WiFi has been down."
            )
        )

        // 6. Can reach router (default gateway)
        val gateway = getDefaultGateway()
        /**
         * A null gateway turns this check into a SKIP row instead of FAIL, so devices where link
         * properties are unreadable are not blamed for a router fault.
         */
        if (gateway != null) {
            // Unlike the printer and internet checks, this uses InetAddress.isReachable, which
            // does not use a printer or DNS port; a router that ignores such probes reports FAIL
            // even while traffic flows through it.
            val routerOk = isHostReachable(gateway, 3000)
            results.add(
                DiagnosticResult(
                    "Router reachable",
                    if (routerOk) DiagnosticResult.Status.OK else DiagnosticResult.Status.FAIL,
                    if (routerOk) "Router at $gateway is responding" else "Router at $gateway not responding",
                    if (routerOk)
                        "The router (the box that connects your WiFi to the internet) is responding. Network traffic can flow through it."
                    else
                        "The router isn't responding. If the printer and tablet both connect through it, a router problem can stop printing even if the printer is on.",
                    if (routerOk)
                        "No action needed. Router is working."
                    else
                        "1. Check the router has power and lights are on.\n" +
                        "2. Unplug the router for 30 seconds, then plug it back in.\n" +
                        "3. Wait 2–3 minutes for it to fully start.\n" +
                        "4. Try Diagnose again."
                )
            )
        } else {
            // The SKIP row keeps the report shape stable: exactly one router row always appears,
            // either a reachability result or this one.
            results.add(
                DiagnosticResult(
                    "Router",
                    DiagnosticResult.Status.SKIP,
                    "Could not detect router address",
                    "We couldn't find the router's address on this device. That's usually fine—the other checks tell us more.",
                    "If printing and internet both fail, try restarting your router (unplug 30 seconds, plug back in)."
                )
            )
        }

        /**
         * The list is the value of the withContext block and hence of runDiagnostics.
         */
        results
    }

    /**
     * Takes the first non-loopback IPv4 address across all interfaces in enumeration order, which
     * need not be the active network's address; a null interface list or any exception yields
     * null.
     */
    private fun getDeviceLocalIp(): String? {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.flatMap { iface ->
                    iface.inetAddresses.toList()
                        .mapNotNull { addr -> if (!addr.isLoopbackAddress && addr is Inet4Address) addr.hostAddress else null }
                }?.firstOrNull()
        } catch (_: Exception) { null }
    }

    /**
     * Treats both addresses as /24 networks by comparing the first three octets; anything that
     * does not split into four integers returns false, and octet values are not range-checked.
     */
    private fun isLikelySameSubnet(deviceIp: String, targetIp: String): Boolean {
        return try {
            // mapNotNull drops non-numeric pieces, so "printer.local" becomes an empty list and
            // fails the size check instead of throwing.
            val dParts = deviceIp.split(".").mapNotNull { it.toIntOrNull() }
            val pParts = targetIp.split(".").mapNotNull { it.toIntOrNull() }
            if (dParts.size != 4 || pParts.size != 4) return false
            // Assume /24; match first 3 octets
            dParts[0] == pParts[0] && dParts[1] == pParts[1] && dParts[2] == pParts[2]
        } catch (_: Exception) { false }
    }

    /**
     * Returns true only if a TCP connection completes within timeoutMs; use closes the socket
     * right after connecting, and refusals, timeouts and unresolvable hosts all return false.
     */
    private fun isPortReachable(host: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            Socket().use {
                // soTimeout governs reads, and none happen here; the connect timeout on the next
                // line is what bounds the probe.
                it.soTimeout = timeoutMs
                // InetSocketAddress resolves a hostname when it is constructed, so name lookup
                // time is not covered by timeoutMs.
                it.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        } catch (_: Exception) { false }
    }

    /**
     * Resolves the host, then waits up to timeoutMs for a reachability reply; lookup failures and
     * errors both become false.
     */
    private fun isHostReachable(host: String, timeoutMs: Int): Boolean {
        return try {
            val addr = InetAddress.getByName(host)
            addr.isReachable(timeoutMs)
        } catch (_: Exception) { false }
    }

    /**
     * Reads the active network's link properties and returns the first default route whose gateway
     * is IPv4, as a dotted string; a missing service, network or properties, or an IPv6-only
     * gateway, gives null.
     */
    private fun getDefaultGateway(): String? {
        return try {
            // The safe cast returns null instead of throwing if the service is not a
            // ConnectivityManager.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
            val network: Network = cm.activeNetwork ?: return null
            val props = cm.getLinkProperties(network) ?: return null
            props.routes
                .filter { it.isDefaultRoute && it.gateway != null }
                .filter { it.gateway is Inet4Address }
                .mapNotNull { it.gateway?.hostAddress }
                .firstOrNull()
        } catch (_: Exception) { null }
    }
}
