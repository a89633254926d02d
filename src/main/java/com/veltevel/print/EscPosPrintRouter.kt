/*
 * Sends raw ESC/POS bytes, either receipt data or a drawer-kick payload, to a destination picked
 * from till configuration. The destination is the Sunmi inner printer, a cached USB printer, a
 * forward to the till that owns a USB printer, a local USB locator, or a TCP socket on host:port.
 * sendBytes and openCashDrawer both queue their work on one single-thread executor, so jobs run
 * one at a time in the order they were submitted. openCashDrawer tries drawer-specific routes
 * first and otherwise sends the kick payload through deliverNow, the same path sendBytes uses.
 * printUsbLocally skips the executor and runs on the caller's thread.
 */
package com.veltevel.print

import android.content.Context
import com.veltevel.data.prefs.CashDrawerPrefs
import com.veltevel.data.prefs.CashDrawerSource
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Routes ESC/POS bytes to the Sunmi inner printer, a USB printer (local or forwarded to its till) or raw TCP.
 * Shared by receipt printing and cash-drawer kicks.
 */
object EscPosPrintRouter {
    /**
     * A single worker thread runs every routed job, so a drawer kick queued after a receipt waits
     * until the receipt's socket write or USB call returns.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Returns false when the store is null, and true only when the store reports that the inner
     * printer is preferred.
     */
    fun shouldUseSunmiInner(store: TillConfigStore?): Boolean =
        store?.shouldUseSunmiInnerPrinter() == true

    /**
     * printerId defaults to the assigned printer. Passing any other id turns off the Sunmi branch
     * and the assigned-USB forwarding branch in deliverNow, because both compare the id with
     * assignedPrinterId.
     */
    fun sendBytes(
        context: Context?,
        store: TillConfigStore?,
        host: String?,
        port: Int,
        bytes: ByteArray,
        onResult: (Boolean, String?) -> Unit,
        printerId: String? = store?.assignedPrinterId,
    ) {
        executor.execute {
            deliverNow(context, store, host, port, bytes, onResult, printerId)
        }
    }

    /** Kicks the drawer according to the configured source: onboard/serial, printer, Ecline, Sunmi, then LAN/USB. */
    fun openCashDrawer(
        context: Context?,
        store: TillConfigStore?,
        host: String?,
        port: Int,
        onResult: (Boolean, String?) -> Unit,
        printerId: String? = store?.assignedPrinterId,
    ) {
        executor.execute {
            val payload = EpsonEscPosPrinter.cashDrawerKickPayload()
            // Without a context the prefs cannot be read, so AUTO is assumed. The onboard and
            // serial branches also need a context, so a null context skips them.
            val configSource = context?.let { CashDrawerPrefs(it).getSource() }
                ?: CashDrawerSource.AUTO
            if (configSource == CashDrawerSource.OFF) {
                onResult(false, "Cash drawer is off")
                return@execute
            }
            // ONBOARD is handled ahead of the general serialPath test and has its own failure
            // message.
            if (configSource == CashDrawerSource.ONBOARD && context != null) {
                val ok = EclineCashDrawer.open(context.applicationContext, CashDrawerSource.ONBOARD)
                onResult(
                    ok,
                    if (ok) null else "Onboard MT cashbox kick failed",
                )
                return@execute
            }
            // Any other source that carries a serial path is opened directly, and its prefValue
            // appears in the error text.
            if (configSource.serialPath != null && context != null) {
                val ok = EclineCashDrawer.open(context.applicationContext, configSource)
                onResult(
                    ok,
                    if (ok) null else "Onboard ${configSource.prefValue} kick failed",
                )
                return@execute
            }
            // PRINTER sends the kick bytes through normal routing, which can still choose the
            // Sunmi inner printer inside deliverNow.
            if (configSource == CashDrawerSource.PRINTER) {
                deliverNow(context, store, host, port, payload, onResult, printerId)
                return@execute
            }
            // On Ecline hardware, an AUTO onboard open is tried first. If it fails, the kick goes
            // to the printer, so the Sunmi check below is never reached for such tills.
            if (store?.isEclineHardware == true && context != null) {
                if (EclineCashDrawer.open(context.applicationContext, CashDrawerSource.AUTO)) {
                    onResult(true, null)
                    return@execute
                }
                deliverNow(context, store, host, port, payload, onResult, printerId)
                return@execute
            }
            // The Sunmi drawer call is used only when the assigned printer is neither USB nor LAN.
            // Unlike deliverNow, it does not compare printerId.
            if (shouldUseSunmiInner(store) && context != null &&
                store?.isAssignedUsbPrinter != true && !PrintersCacheStore.isLanConnectionType(store?.assignedPrinterConnectionType)
            ) {
                SunmiInnerPrinter.openDrawer(context.applicationContext, onResult)
                return@execute
            }
            deliverNow(context, store, host, port, payload, onResult, printerId)
        }
    }

    private fun deliverNow(
        context: Context?,
        store: TillConfigStore?,
        host: String?,
        port: Int,
        bytes: ByteArray,
        onResult: (Boolean, String?) -> Unit,
        printerId: String?,
    ) {
        // The inner printer takes the bytes only for the assigned printer id, and only when that
        // assignment is neither USB nor LAN. For example, a LAN-assigned till that prefers Sunmi
        // still goes on to the socket below.
        if (shouldUseSunmiInner(store) &&
            context != null &&
            printerId == store?.assignedPrinterId &&
            store?.isAssignedUsbPrinter != true &&
            !PrintersCacheStore.isLanConnectionType(store?.assignedPrinterConnectionType)
        ) {
            SunmiInnerPrinter.printRaw(context.applicationContext, bytes, onResult)
            return
        }

        // The cache lookup needs both a context and a venueId. With no venue the cached entry is
        // null, and routing moves on to the assignment check.
        if (context != null && !printerId.isNullOrBlank()) {
            val venueId = store?.venueId
            val cached = if (venueId != null) {
                PrintersCacheStore(context).getCachedPrinter(venueId, printerId)
            } else {
                null
            }
            // A cached USB printer takes priority over the host argument, and deliverUsb then
            // chooses between forwarding and local printing.
            if (cached != null && PrintersCacheStore.isUsbConnectionType(cached.connectionType)) {
                deliverUsb(context.applicationContext, store, cached, bytes, onResult)
                return
            }

            // Till ids are trimmed and compared ignoring case. A blank assigned till counts as
            // unset, so printing falls through to the host path.
            val assignedTill = store?.assignedPrinterTillId?.trim()?.takeIf { it.isNotBlank() }
            val currentTill = TillIdStore(context).tillId
            val useAssignment = printerId == store?.assignedPrinterId
            if (useAssignment && store?.isAssignedUsbPrinter == true) {
                // The assigned USB printer hangs on another till: forward the bytes there.
                if (!assignedTill.isNullOrBlank() &&
                    currentTill != null &&
                    !assignedTill.equals(currentTill, ignoreCase = true)
                ) {
                    // forward returns its result pair directly, and that pair is passed straight
                    // to the callback.
                    val (ok, err) =
                        UsbPrintForwarder.forward(
                            context.applicationContext,
                            assignedTill,
                            printerId,
                            store.assignedPrinterAddress,
                            bytes,
                        )
                    onResult(ok, err)
                    return
                }
            }
        }

        // Every case not handled above needs a host. A null or whitespace-only host fails with the
        // no-printer message.
        val target = host?.trim().orEmpty()
        if (target.isEmpty()) {
            onResult(false, "No receipt printer configured")
            return
        }

        // A USB-style host prints on this till, using the locator resolved by usbLocatorForLocal.
        if (UsbEscPosPrinter.isUsbHost(target) || PrintersCacheStore.isUsbAddress(target)) {
            if (context == null) {
                onResult(false, "USB printer requires an app context")
                return
            }
            val locator = usbLocatorForLocal(context.applicationContext, store, target)
            UsbEscPosPrinter.printRaw(context.applicationContext, locator, bytes, onResult)
            return
        }

        // Each job opens its own connection. use closes it even if the write throws, and the catch
        // reports the exception message, or a generic one when the message is null.
        try {
            Socket(target, port).use { socket ->
                socket.soTimeout = 10_000
                socket.getOutputStream().apply {
                    write(bytes)
                    flush()
                }
            }
            onResult(true, null)
        } catch (e: Exception) {
            onResult(false, e.message ?: "Print failed")
        }
    }

    /** Prints on a local USB printer, trying the given address first, then the till's local default. */
    fun printUsbLocally(
        context: Context,
        connectionAddress: String?,
        bytes: ByteArray,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // The default locator is tried only after a failure, and only when it differs from the
        // first locator ignoring case, so the same locator is never tried twice. The fallback's
        // result is final.
        val primary = PrintersCacheStore.usbLocatorFromApiAddress(connectionAddress)
        val defaultUsb = TillConfigStore(context).localUsbPrinterLocator
        UsbEscPosPrinter.printRaw(context.applicationContext, primary, bytes) { ok, err ->
            if (!ok && !primary.equals(defaultUsb, ignoreCase = true)) {
                UsbEscPosPrinter.printRaw(context.applicationContext, defaultUsb, bytes, onResult)
            } else {
                onResult(ok, err)
            }
        }
    }

    private fun deliverUsb(
        context: Context,
        store: TillConfigStore?,
        printer: com.veltevel.data.prefs.PrintersCacheStore.CachedPrinter,
        bytes: ByteArray,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // A printer owned by another till is forwarded. A null current till id or a blank printer
        // till leads to local printing instead.
        val currentTill = TillIdStore(context).tillId
        val printerTill = printer.tillId?.trim()?.takeIf { it.isNotBlank() }
        if (!printerTill.isNullOrBlank() &&
            currentTill != null &&
            !printerTill.equals(currentTill, ignoreCase = true)
        ) {
            // Forwarding uses the API connection address when there is one, and the USB locator
            // otherwise.
            val (ok, err) =
                UsbPrintForwarder.forward(
                    context,
                    printerTill,
                    printer.id,
                    printer.connectionAddress ?: printer.usbLocator,
                    bytes,
                )
            onResult(ok, err)
            return
        }
        // A cached locator that resolves to plain "usb" is replaced by the till's default local
        // locator.
        val locator = usbLocatorForLocal(context, store, printer.usbLocator)
        UsbEscPosPrinter.printRaw(context, locator, bytes, onResult)
    }

    private fun usbLocatorForLocal(
        context: Context,
        store: TillConfigStore?,
        host: String?,
    ): String? {
        // A null host, or one that parses to "usb" in any case, means generic USB. For example,
        // "usb" returns the store's localUsbPrinterLocator, or a fresh TillConfigStore's when the
        // store or its value is null.
        val parsed = host
            ?.let { PrintersCacheStore.usbLocatorFromApiAddress(it) }
            ?: "usb"
        if (!parsed.equals("usb", ignoreCase = true)) {
            return parsed
        }
        return store?.localUsbPrinterLocator
            ?: TillConfigStore(context).localUsbPrinterLocator
    }
}
