/*
 * Holds one process-wide connection to the Sunmi built-in printer service and sends raw ESC/POS
 * receipt bytes and cash-drawer requests to it. bind registers a callback whose onConnected stores
 * the service and releases a latch. ensureService calls bind when no service is stored, then waits
 * up to 8 seconds on that latch, so printing or opening the drawer can block the calling thread
 * during the first connection. Outcomes are passed to an onResult callback rather than thrown. Any
 * reported paper spec other than the 58mm value, including none, is treated as 80mm.
 */
package com.veltevel.print

import android.content.Context
import android.util.Log
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Sunmi built-in thermal printer.
 *
 * Uses the Sunmi SDK inner printer service. Receipts are already raw ESC/POS bytes,
 * so we send those bytes to the built-in printer via [SunmiPrinterService.sendRAWData]
 * and report a failure if the service is not connected.
 */
object SunmiInnerPrinter {

    private const val TAG = "SunmiInnerPrinter"
    private const val BIND_TIMEOUT_MS = 8000L

    /**
     * Non-null means connected. onConnected sets it, and both onDisconnected and unbind clear it.
     */
    private val serviceRef = AtomicReference<SunmiPrinterService?>(null)
    /**
     * Latch for the latest bind attempt. Each bind replaces it, and ensureService waits on
     * whichever one is current.
     */
    private val bindLatchRef = AtomicReference<CountDownLatch?>(null)
    @Volatile
    private var boundContext: Context? = null

    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService?) {
            serviceRef.set(service)
            // Counting down wakes any ensureService call waiting on this bind.
            bindLatchRef.get()?.countDown()
            // The paper query is wrapped so that a failing call still lets the connection be
            // logged.
            val paper = runCatching { service?.printerPaper }.getOrNull()
            Log.i(TAG, "Inner printer connected paperSpec=$paper (${paperLabel(paper)})")
        }

        override fun onDisconnected() {
            serviceRef.set(null)
            Log.w(TAG, "Inner printer disconnected")
        }
    }

    @Synchronized
    fun bind(context: Context) {
        val appContext = context.applicationContext
        // Rebinding is skipped only when a service is stored for the same application context.
        // Otherwise a fresh latch and bind are started, even while an earlier bind is still
        // pending.
        if (serviceRef.get() != null && boundContext == appContext) return

        boundContext = appContext
        val latch = CountDownLatch(1)
        bindLatchRef.set(latch)
        var bound = false
        try {
            bound = InnerPrinterManager.getInstance().bindService(appContext, callback)
            // A false return means no onConnected will follow, so the latch is released at once
            // and waiters don't sit out the full timeout.
            if (!bound) {
                Log.w(TAG, "bindService returned false")
                latch.countDown()
            }
        } catch (e: Exception) {
            Log.w(TAG, "bindService failed", e)
            latch.countDown()
        }
    }

    @Synchronized
    fun unbind(context: Context) {
        val appContext = context.applicationContext
        try {
            // Unbind errors are swallowed, so the local state below is always cleared.
            InnerPrinterManager.getInstance().unBindService(appContext, callback)
        } catch (_: Throwable) { }
        serviceRef.set(null)
        boundContext = null
    }

    private fun ensureService(context: Context): SunmiPrinterService? {
        var svc = serviceRef.get()
        if (svc != null) return svc
        bind(context)
        // The await gives up after 8000 ms without any callback. serviceRef then stays null and
        // callers report "not connected".
        bindLatchRef.get()?.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        return serviceRef.get()
    }

    /** Reported inner printer paper spec ([PAPER_58MM] for 58mm), or null if unavailable. */
    fun currentPaperSpec(context: Context): Int? {
        val svc = ensureService(context) ?: return null
        return runCatching { svc.printerPaper }.getOrNull()
    }

    /** True when the Sunmi inner printer reports 80mm (or paper size is unknown — prefer 80mm layout). */
    fun is80mmPaper(context: Context): Boolean = currentPaperSpec(context) != PAPER_58MM

    fun printRaw(
        context: Context,
        bytes: ByteArray,
        onResult: (Boolean, String?) -> Unit,
    ) {
        val svc = ensureService(context)
        if (svc == null) {
            onResult(false, "Sunmi printer service not connected")
            return
        }
        try {
            // An init failure is only logged, and printing still continues.
            svc.printerInit(null)
        } catch (t: Throwable) {
            Log.w(TAG, "printerInit failed (continuing with RAW)", t)
        }
        val paperSpec = runCatching { svc.printerPaper }.getOrNull()
        // The 58mm case only logs a warning; the bytes are sent the same way whatever spec is
        // reported.
        when {
            paperSpec == PAPER_58MM ->
                Log.w(
                    TAG,
                    "Printer reports 58mm paper — receipts will look narrow on an 80mm roll. " +
                        "Set Settings → Printer → Paper width to 80mm on this Sunmi.",
                )
            else ->
                Log.d(TAG, "Printer paperSpec=$paperSpec (${paperLabel(paperSpec)}) — using 80mm ESC/POS layout")
        }
        try {
            // The payload goes through EpsonEscPosPrinter.ensureSunmi80mmSetup before sending.
            // Success is reported as soon as sendRAWData returns without throwing.
            svc.sendRAWData(EpsonEscPosPrinter.ensureSunmi80mmSetup(bytes), null)
            onResult(true, null)
        } catch (e: Exception) {
            Log.w(TAG, "sendRAWData failed", e)
            onResult(false, e.message ?: "Sunmi print failed")
        }
    }

    fun openDrawer(
        context: Context,
        onResult: (Boolean, String?) -> Unit,
    ) {
        val svc = ensureService(context)
        if (svc == null) {
            onResult(false, "Sunmi printer service not connected")
            return
        }
        try {
            svc.openDrawer(null)
            onResult(true, null)
        } catch (e: Exception) {
            Log.w(TAG, "openDrawer failed — trying ESC/POS kick", e)
            // Fallback when openDrawer throws. If this also fails, the message is taken from the
            // fallback's exception first, then the original one, then a fixed default.
            try {
                svc.sendRAWData(EpsonEscPosPrinter.cashDrawerKickPayload(), null)
                onResult(true, null)
            } catch (e2: Exception) {
                onResult(false, e2.message ?: e.message ?: "Drawer open failed")
            }
        }
    }

    /**
     * Used only in log text. null gives "unknown", 1 gives "58mm", and any other value gives
     * "80mm".
     */
    private fun paperLabel(paper: Int?): String = when (paper) {
        PAPER_58MM -> "58mm"
        null -> "unknown"
        else -> "80mm"
    }

    /** Sunmi SDK paper spec value for a 58mm thermal roll. */
    const val PAPER_58MM = 1
}
