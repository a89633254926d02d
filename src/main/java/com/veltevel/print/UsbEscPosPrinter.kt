/*
 * Sends raw ESC/POS bytes to a USB-attached thermal printer through Android's USB host API.
 * Attached devices count as printers if their vendor ID is in a fixed set or they expose a
 * printer-class interface or a vendor-specific interface with a bulk OUT endpoint. A host string
 * is parsed into a locator that picks one of them. printRaw drives the whole path: find the
 * device, request permission and wait for the broadcast reply, then claim a bulk OUT interface and
 * write the bytes in chunks. printRaw blocks its calling thread during the permission wait, while
 * the reply is delivered on the main looper.
 */
package com.veltevel.print

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.PrintersCacheStore
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Bulk-out USB ESC/POS printing for thermal receipt printers. */
object UsbEscPosPrinter {
    /**
     * Used both as the action of the permission PendingIntent and as the receiver's filter.
     * setPackage in requestPermission keeps the broadcast inside this app.
     */
    const val ACTION_USB_PERMISSION = "com.veltevel.print.USB_PRINTER_PERMISSION"

    /**
     * Upper bound on the bytes passed to one bulkTransfer call.
     */
    private const val MAX_CHUNK = 16_384
    private const val TRANSFER_TIMEOUT_MS = 8_000
    /**
     * Longest time requestPermissionAndWait blocks for the user's answer before it checks the
     * permission state itself.
     */
    private const val PERMISSION_WAIT_MS = 20_000L

    /** USB vendor IDs (decimal) that are always treated as printers. */
    private val KNOWN_VENDOR_IDS = setOf(
        1208,
        1305,
        5380,
        7358,
        3540,
        4070,
        10032,
        1155,
        1046,
        1317,
        8137,
        2727,
        5455,
        2843,
        1165,
        26728,
        2501,
    )

    fun isUsbHost(host: String?): Boolean = PrintersCacheStore.isUsbAddress(host)

    /** Ask for OS permission on any attached printer-like USB devices. */
    fun requestPermissionForAttachedPrinters(context: Context) {
        // The application context is used because the PendingIntent can outlive the caller's
        // context.
        val ctx = context.applicationContext
        val mgr = usbManager(ctx) ?: return
        // Only devices still lacking permission get a request, and each one gets its own
        // PendingIntent keyed by its deviceId.
        findCandidatePrinters(mgr).forEach { device ->
            if (!mgr.hasPermission(device)) {
                requestPermission(ctx, mgr, device)
            }
        }
    }

    /**
     * The default host "usb" parses to an unrestricted locator, so this describes the first
     * candidate by deviceName, for example "Printer (00FF:0001) — permission needed".
     */
    fun connectedSummary(context: Context, host: String? = "usb"): String? {
        val mgr = usbManager(context) ?: return null
        val device = findDevice(mgr, host) ?: return null
        val permitted = mgr.hasPermission(device)
        val label = device.productName?.takeIf { it.isNotBlank() } ?: device.deviceName
        val ids = String.format(Locale.US, "%04X:%04X", device.vendorId, device.productId)
        return "$label ($ids)" + if (permitted) "" else " — permission needed"
    }

    fun hasConnectedPrinter(context: Context, host: String?): Boolean {
        val mgr = usbManager(context) ?: return false
        return findDevice(mgr, host) != null
    }

    /**
     * Each locator has the form "usb:VVVV:PPPP", which parseLocator reads back as a vendor and
     * product match. The label falls back to "USB printer" when productName is null or blank.
     */
    fun listAttachedPrinters(context: Context): List<AttachedPrinter> {
        val mgr = usbManager(context) ?: return emptyList()
        return findCandidatePrinters(mgr).map { device ->
            val ids = String.format(Locale.US, "%04X:%04X", device.vendorId, device.productId)
            val label = device.productName?.takeIf { it.isNotBlank() } ?: "USB printer"
            AttachedPrinter(
                locator = "usb:$ids",
                label = "$label ($ids)",
                permitted = mgr.hasPermission(device),
            )
        }
    }

    data class AttachedPrinter(
        val locator: String,
        val label: String,
        val permitted: Boolean,
    )

    /**
     * Every outcome is reported through onResult as ok plus a message. Failure messages come from
     * the fixed strings below or from the exception message, and success passes null.
     */
    fun printRaw(
        context: Context,
        host: String?,
        bytes: ByteArray,
        onResult: (ok: Boolean, message: String?) -> Unit,
    ) {
        val ctx = context.applicationContext
        try {
            val mgr = usbManager(ctx)
            if (mgr == null) {
                onResult(false, "USB not available on this device")
                return
            }
            val device = findDevice(mgr, host)
            if (device == null) {
                onResult(false, "No USB printer connected")
                return
            }
            if (!mgr.hasPermission(device)) {
                // Blocks for up to PERMISSION_WAIT_MS. A denial or a timeout ends the print
                // without writing anything.
                if (!requestPermissionAndWait(ctx, mgr, device)) {
                    onResult(false, "USB printer permission required")
                    return
                }
            }
            // writeBytes throws on any open, claim or transfer failure, and the catch below turns
            // that into a failed result.
            writeBytes(mgr, device, bytes)
            ComponentLogger.log(
                ctx,
                ComponentLogger.Component.PrinterLog,
                "usb_print ok device=${deviceLabel(device)} bytes=${bytes.size} host=${host ?: "usb"}",
            )
            onResult(true, null)
        } catch (e: Exception) {
            Log.w(TAG, "USB print failed", e)
            ComponentLogger.log(
                ctx,
                ComponentLogger.Component.PrinterLog,
                "usb_print failed host=${host ?: "usb"} error=${e.message ?: "unknown"}",
            )
            onResult(false, e.message ?: "USB print failed")
        }
    }

    private fun usbManager(context: Context): UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * Candidates are sorted by deviceName so that an "lpN" index picks the same device across
     * calls while the attached set is unchanged. Otherwise the first matching device wins.
     */
    private fun findDevice(usbManager: UsbManager, host: String?): UsbDevice? {
        val locator = parseLocator(host)
        val candidates = findCandidatePrinters(usbManager).sortedBy { it.deviceName }
        if (candidates.isEmpty()) return null
        if (locator.deviceIndex != null) {
            // The index is zero-based: "lp0" is the first sorted candidate, and an index past the
            // end gives null.
            return candidates.getOrNull(locator.deviceIndex)
        }
        return candidates.firstOrNull { matches(usbManager, it, locator) }
            ?: if (locator.any) candidates.firstOrNull() else null
    }

    private fun findCandidatePrinters(usbManager: UsbManager): List<UsbDevice> =
        usbManager.deviceList.values.filter { isLikelyPrinter(it) }

    /**
     * The vendor set alone is enough. Without it, an interface of printer class, or of
     * vendor-specific class with a bulk OUT endpoint, qualifies the device.
     */
    private fun isLikelyPrinter(device: UsbDevice): Boolean {
        if (device.vendorId in KNOWN_VENDOR_IDS) return true
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
            if (intf.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && hasBulkOut(intf)) return true
        }
        return false
    }

    /**
     * any means no filter. deviceIndex is set only for "lpN" hosts, and vendorId and productId are
     * set only for hex ID pairs.
     */
    private data class UsbLocator(
        val any: Boolean,
        val vendorId: Int?,
        val productId: Int?,
        val serialOrName: String?,
        val deviceIndex: Int? = null,
    )

    /**
     * Examples: "/dev/usb/lp1" becomes deviceIndex 1. "usb:1a2b:3c4d" becomes vendor 6699 and
     * product 15437. "usb", blank, "null" or "undefined" become any. Any other text is kept as a
     * serial or name to search for.
     */
    private fun parseLocator(host: String?): UsbLocator {
        val raw = host?.trim().orEmpty()
        if (raw.isEmpty()) return UsbLocator(any = true, null, null, null)
        val lower = raw.lowercase(Locale.ROOT)
        if (lower == "null" || lower == "undefined") return UsbLocator(any = true, null, null, null)
        val normalized = when {
            lower == "usb" || lower == "usb port" || lower == "usb_port" -> ""
            lower.startsWith("/dev/usb/") -> raw.substring(9).trim()
            lower.startsWith("usb://") -> raw.substring(6).trim()
            lower.startsWith("usb:") || lower.startsWith("usb/") -> raw.substring(4).trim()
            else -> raw
        }
        if (normalized.isBlank() || normalized.equals("null", ignoreCase = true) ||
            normalized.equals("undefined", ignoreCase = true)
        ) {
            return UsbLocator(any = true, null, null, null)
        }
        /**
         * A digit run too large for an Int makes toInt throw NumberFormatException.
         */
        Regex("""^lp(\d+)$""", RegexOption.IGNORE_CASE).matchEntire(normalized)?.let { m ->
            return UsbLocator(
                any = false,
                vendorId = null,
                productId = null,
                serialOrName = null,
                deviceIndex = m.groupValues[1].toInt(),
            )
        }
        /**
         * Both sides must be 3 or 4 hex digits, so "abc:0def" matches but "ab:cd" falls through to
         * the serial or name case.
         */
        Regex("""^([0-9A-Fa-f]{3,4}):([0-9A-Fa-f]{3,4})$""").matchEntire(normalized)?.let { m ->
            return UsbLocator(
                any = false,
                vendorId = m.groupValues[1].toInt(16),
                productId = m.groupValues[2].toInt(16),
                serialOrName = null,
            )
        }
        return UsbLocator(any = false, vendorId = null, productId = null, serialOrName = normalized)
    }

    /**
     * When a vendor ID is present, the device is matched only on its IDs. Otherwise the needle is
     * compared in this order: serial, exact product name, substring of deviceName, then the
     * formatted hex IDs.
     */
    private fun matches(usbManager: UsbManager, device: UsbDevice, locator: UsbLocator): Boolean {
        if (locator.any) return true
        locator.vendorId?.let { vendorId ->
            if (device.vendorId != vendorId) return false
            locator.productId?.let { productId ->
                if (device.productId != productId) return false
            }
            return true
        }
        val needle = locator.serialOrName ?: return true
        // The serial is read only when permission is already held, and the read is wrapped because
        // it can throw.
        val serial = if (usbManager.hasPermission(device)) {
            runCatching { device.serialNumber }.getOrNull()
        } else {
            null
        }
        if (!serial.isNullOrBlank() && serial.equals(needle, ignoreCase = true)) return true
        if (device.productName?.equals(needle, ignoreCase = true) == true) return true
        // A substring match lets a partial bus path in the host select a device by its deviceName.
        if (device.deviceName.contains(needle, ignoreCase = true)) return true
        val ids = String.format(Locale.US, "%04X:%04X", device.vendorId, device.productId)
        return ids.equals(needle, ignoreCase = true)
    }

    private fun requestPermission(context: Context, usbManager: UsbManager, device: UsbDevice) {
        val intent = Intent(ACTION_USB_PERMISSION).apply { setPackage(context.packageName) }
        // Mutable so the system can attach the device and grant result to the broadcast.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        // Using deviceId as the request code gives each device a distinct PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        val pi = PendingIntent.getBroadcast(context, device.deviceId, intent, flags)
        usbManager.requestPermission(device, pi)
    }

    /**
     * The receiver is registered before the request so a quick answer cannot be missed. The latch
     * releases on the first reply for this deviceId, and the receiver is removed in every case.
     */
    private fun requestPermissionAndWait(context: Context, usbManager: UsbManager, device: UsbDevice): Boolean {
        if (usbManager.hasPermission(device)) return true
        val granted = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action != ACTION_USB_PERMISSION) return
                val usbDev = usbDeviceFrom(intent)
                // Replies for other devices are ignored, so they neither set the flag nor release
                // the latch.
                if (usbDev?.deviceId == device.deviceId) {
                    granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    latch.countDown()
                }
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        try {
            // The handler runs onReceive on the main thread. If this method itself runs there, the
            // reply cannot arrive until the wait times out.
            context.registerReceiver(
                receiver,
                filter,
                null,
                Handler(Looper.getMainLooper()),
                Context.RECEIVER_NOT_EXPORTED,
            )
            requestPermission(context, usbManager, device)
            // The await result is not used. The decision is made after unregistering, from the
            // live permission state or the flag.
            latch.await(PERMISSION_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "USB permission wait failed", e)
        } finally {
            runCatching { context.unregisterReceiver(receiver) }
        }
        // Checking hasPermission as well counts a grant that arrived after the timeout but before
        // this line.
        return usbManager.hasPermission(device) || granted.get()
    }

    /**
     * Uses the typed getParcelableExtra on API 33 and above and the deprecated untyped form below
     * it.
     */
    internal fun usbDeviceFrom(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    /**
     * Opens, claims, writes and then releases in nested finally blocks, so the interface is
     * released and the connection closed even when a transfer throws. Empty input still opens and
     * claims the device but sends nothing.
     */
    private fun writeBytes(usbManager: UsbManager, device: UsbDevice, bytes: ByteArray) {
        val conn = usbManager.openDevice(device) ?: error("Unable to open USB printer")
        try {
            val (intf, endpoint) = findAndClaimBulkOut(conn, device)
                ?: error("USB printer has no bulk OUT endpoint")
            try {
                val packet = endpoint.maxPacketSize.coerceAtLeast(64)
                // The chunk is sixteen packets, capped at MAX_CHUNK and never below one packet.
                // For example, a 64-byte packet gives 1024-byte chunks, 512 gives 8192, and 2048
                // gives 16384 after the cap.
                val chunk = (packet * 16).coerceAtMost(MAX_CHUNK).coerceAtLeast(packet)
                var offset = 0
                while (offset < bytes.size) {
                    val len = minOf(chunk, bytes.size - offset)
                    // The chunk is copied because this bulkTransfer overload always sends from
                    // index 0 of the buffer.
                    val part = bytes.copyOfRange(offset, offset + len)
                    // A short write advances offset only by n, so the unsent rest is sent again on
                    // the next pass. For example, 3000 bytes in 1024-byte chunks go out as 1024,
                    // 1024 and 952.
                    val n = conn.bulkTransfer(endpoint, part, len, TRANSFER_TIMEOUT_MS)
                    when {
                        n < 0 -> error("USB bulk transfer failed")
                        n == 0 -> error("USB printer wrote 0 bytes")
                        else -> offset += maxOf(n, 1)
                    }
                }
            } finally {
                runCatching { conn.releaseInterface(intf) }
            }
        } finally {
            conn.close()
        }
    }

    private data class ClaimedOut(val intf: UsbInterface, val endpoint: UsbEndpoint)

    /**
     * Only interfaces with a bulk OUT endpoint are considered, and printer-class ones are tried
     * before the rest. Claiming with force set detaches any kernel driver. An interface that
     * cannot be claimed is skipped, and the first one that yields an endpoint is returned still
     * claimed.
     */
    private fun findAndClaimBulkOut(conn: UsbDeviceConnection, device: UsbDevice): ClaimedOut? {
        val printerIfaces = mutableListOf<UsbInterface>()
        val otherIfaces = mutableListOf<UsbInterface>()
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            when {
                !hasBulkOut(intf) -> {}
                intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER -> printerIfaces.add(intf)
                else -> otherIfaces.add(intf)
            }
        }
        for (intf in printerIfaces + otherIfaces) {
            if (!conn.claimInterface(intf, true)) continue
            bulkOutEndpoint(intf)?.let { ep -> return ClaimedOut(intf, ep) }
            conn.releaseInterface(intf)
        }
        return null
    }

    private fun hasBulkOut(intf: UsbInterface) = bulkOutEndpoint(intf) != null

    /**
     * Returns the first bulk OUT endpoint in index order, ignoring any later ones.
     */
    private fun bulkOutEndpoint(intf: UsbInterface): UsbEndpoint? {
        for (j in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(j)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                ep.direction == UsbConstants.USB_DIR_OUT
            ) {
                return ep
            }
        }
        return null
    }

    /**
     * Formats the device as name plus hex IDs for the success log line, falling back to deviceName
     * when productName is null or blank.
     */
    private fun deviceLabel(device: UsbDevice): String {
        val ids = String.format(Locale.US, "%04X:%04X", device.vendorId, device.productId)
        val name = device.productName?.takeIf { it.isNotBlank() } ?: device.deviceName
        return "$name $ids"
    }

    private const val TAG = "UsbEscPosPrinter"
}
