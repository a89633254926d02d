/*
 * Builds an ESC/POS kitchen ticket as bytes and sends it through EscPosPrintRouter for USB hosts
 * or over a raw TCP socket for other hosts. printKitchenTicket queues each job on one background
 * thread. There, buildKitchenTicket lays out a header, the item lines with their section headers
 * and condiments, an optional table line and a feed-and-cut. KitchenLine formats a single item.
 * All widths derive from lineWidth, and item lines get half of it.
 */
package com.veltevel.print

import android.content.Context
import com.veltevel.data.prefs.PrintersCacheStore
import com.veltevel.data.prefs.TillConfigStore
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Prints ESC/POS kitchen tickets to LAN (TCP) or USB printers.
 * All printing work runs on a single background thread.
 */
class KitchenTicketPrinter(
    private val host: String,
    private val port: Int = 9100,
    private val charset: Charset = Charset.forName("UTF-8"),
    private val lineWidth: Int = 46,
    private val context: Context? = null,
    private val printerId: String? = null,
    private val tillConfigStore: TillConfigStore? = null
) {

    /**
     * One worker thread, so tickets are built and sent one at a time in the order they were
     * requested.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Product lines are emitted while GS_LARGE is active, so they get half the columns: 23 with
     * the default 46.
     */
    private val itemLineWidth: Int get() = lineWidth / 2

    /**
     * One line item: quantity, product name, optional variation.
     * @param sectionHeader When set, a section title line (e.g. "--- MAIN ---") is printed before the item.
     */
    data class KitchenLine(
        val productName: String,
        val variation: String,
        val quantity: Int,
        val sectionHeader: String? = null,
        /** Condiments/add-ons to print under this product, indented. */
        val condimentLines: List<String> = emptyList(),
        /** Nesting level (0 = top-level item). Nested lines are indented 3 spaces per level instead of showing a quantity. */
        val indentLevel: Int = 0
    ) {
        /** Top-level items get a quantity prefix; nested items are indented to the product column instead. */
        fun formatLine(): String =
            if (indentLevel > 0) {
                // No qty prefix - align product name at qty column + indent (e.g. 3 spaces; " x " width 3)
                val indent = " ".repeat(indentLevel * PRODUCT_INDENT)
                // Nested example: indentLevel 2 gives 6 spaces, so "Fries (Large)" prints as "
                // Fries (Large)".
                val base = if (variation.isNotBlank()) "$productName ($variation)" else productName
                "$indent$base"
            } else {
                // Quantity is right-aligned in exactly three columns: 5 becomes "  5", while 1234
                // is cut to "123".
                val qty = quantity.toString().padStart(3).take(3)
                val base = if (variation.isNotBlank()) "$productName ($variation)" else productName
                "$qty x $base"
            }

        /** Indentation + bullet for condiment lines. */
        fun condimentPrefix(): String = " ".repeat(indentLevel * CONDIMENT_INDENT + CONDIMENT_BULLET_OFFSET) + "- "

        companion object {
            /** Spaces per indent level so nested lines align under the product name (same width as " x "). */
            private const val PRODUCT_INDENT = 3
            /** Spaces per indent level for condiment lines. */
            private const val CONDIMENT_INDENT = 6
            /** Base offset of the "- " bullet in condiment lines. */
            private const val CONDIMENT_BULLET_OFFSET = 2
        }
    }

    /**
     * Sends an ESC/POS kitchen ticket over TCP or via USB, and invokes [onResult] from the background thread.
     */
    fun printKitchenTicket(
        lines: List<KitchenLine>,
        tableName: String? = null,
        orderNumber: String? = null,
        tillName: String? = null,
        onResult: (success: Boolean, error: String?) -> Unit
    ) {
        executor.execute {
            try {
                // The ticket is built before the transport is chosen, so a layout failure reaches
                // the catch below like a send failure.
                val data = buildKitchenTicket(lines, tableName, orderNumber, tillName)
                when {
                    // If either check marks the host as USB, the bytes go through the router
                    // instead of a socket.
                    UsbEscPosPrinter.isUsbHost(host) || PrintersCacheStore.isUsbAddress(host) -> {
                        val ctx = context
                        // USB sending needs a Context, so without one the job ends here with a
                        // failure result.
                        if (ctx == null) {
                            onResult(false, "USB printer requires an app context")
                            return@execute
                        }
                        // Without an injected TillConfigStore, one is created from the given
                        // context for this job.
                        val till = tillConfigStore ?: TillConfigStore(ctx)
                        EscPosPrintRouter.sendBytes(
                            context = ctx.applicationContext,
                            store = till,
                            host = host,
                            port = port,
                            bytes = data,
                            onResult = onResult,
                            printerId = printerId
                        )
                    }
                    else -> {
                        // use closes the socket even when connect or write throws, and the
                        // exception then reaches the catch below.
                        Socket().use { socket ->
                            socket.tcpNoDelay = true
                            // Surrounding whitespace in host is trimmed, and the connect waits up
                            // to CONNECT_TIMEOUT_MS.
                            socket.connect(InetSocketAddress(host.trim(), port), CONNECT_TIMEOUT_MS)
                            socket.soTimeout = READ_WRITE_TIMEOUT_MS
                            val out = socket.getOutputStream()
                            out.write(data)
                            out.flush()
                        }
                        // Success is reported only after the bytes are flushed and the socket is
                        // closed.
                        onResult(true, null)
                    }
                }
            } catch (e: Exception) {
                // Exceptions with no message are reported as "Print failed".
                onResult(false, e.message ?: "Print failed")
            }
        }
    }

    private fun buildKitchenTicket(
        lines: List<KitchenLine>,
        tableName: String?,
        orderNumber: String?,
        tillName: String?
    ): ByteArray {
        // Bytes are collected in order, and the local emit overloads append one byte, a byte array
        // or text encoded with charset.
        val out = mutableListOf<Byte>()
        fun emit(b: Byte) = out.add(b)
        fun emit(bytes: ByteArray) { bytes.forEach { emit(it) } }
        fun emit(text: String) { text.toByteArray(charset).forEach { emit(it) } }
        fun lf() = emit(LF)
        // Pads on the left only. With width 23 and the 19-character title, (23 - 19) / 2 gives 2
        // leading spaces, and text longer than width gets none.
        fun center(s: String, width: Int = lineWidth): String = " ".repeat((width - s.length).coerceAtLeast(0) / 2) + s

        emit(ESC_INIT)
        lf()
        emit(GS_DOUBLE)
        // The title is centred on half the line width because it is printed after GS_DOUBLE.
        emit(center("*** PLEASE MAKE ***", lineWidth / 2))
        lf()
        emit(GS_NORMAL)
        lf()

        val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.US)
        val now = Date()
        // A blank or missing order number falls back to "TXN-" plus the current epoch
        // milliseconds.
        val orderNo = orderNumber?.takeIf { it.isNotBlank() } ?: "TXN-${System.currentTimeMillis()}"
        emit(padRight("Order: $orderNo", lineWidth))
        lf()
        emit(padRight("${dateFmt.format(now)}  ${timeFmt.format(now)}", lineWidth))
        lf()
        if (!tillName.isNullOrBlank()) {
            emit(padRight("Till: $tillName", lineWidth))
            lf()
        }
        emit(padRight("User: Till", lineWidth))
        lf()
        lf()
        emit("-".repeat(lineWidth))
        lf()

        // Bold and large stay on across the item loop, and each block that switches to normal text
        // turns them back on afterwards.
        emit(ESC_BOLD_ON)
        emit(GS_LARGE)

        for (line in lines) {
            val sectionHeader = line.sectionHeader?.takeIf { it.isNotBlank() }
            if (sectionHeader != null) {
                // Section headers print in normal size at full width, then bold and large are
                // restored for the item.
                emit(GS_NORMAL)
                emit(ESC_BOLD_OFF)
                emit(padRight("--- $sectionHeader ---".take(lineWidth), lineWidth))
                lf()
                emit(ESC_BOLD_ON)
                emit(GS_LARGE)
            }

            // Example: quantity 2, "Burger" and variation "Large" give "  2 x Burger (Large)", 20
            // characters padded to 23, and longer text is truncated.
            val productLine = line.formatLine().take(itemLineWidth)
            emit(padRight(productLine, itemLineWidth))
            lf()

            if (line.condimentLines.isNotEmpty()) {
                emit(GS_NORMAL)
                emit(ESC_BOLD_OFF)
                // All condiments of an item share one prefix, which at indentLevel 0 is two spaces
                // then "- ".
                val prefix = line.condimentPrefix()
                line.condimentLines.forEach { cLine ->
                    emit(padRight((prefix + cLine).take(lineWidth), lineWidth))
                    lf()
                }
                emit(ESC_BOLD_ON)
                emit(GS_LARGE)
            }
        }

        // Formatting is reset so the closing rule prints at normal size whatever the last item
        // switched on.
        emit(GS_NORMAL)
        emit(ESC_BOLD_OFF)
        emit("-".repeat(lineWidth))
        lf()

        val table = tableName?.takeIf { it.isNotBlank() }
        if (table != null) {
            emit(GS_DOUBLE)
            // The table line is cut to half the width before centring, 23 columns with the default
            // 46.
            emit(center(("*** TABLE: $table ***").take(lineWidth / 2), lineWidth / 2))
            lf()
            emit(GS_NORMAL)
            lf()
        }
        // Eight extra line feeds advance the paper before FEED_CUT is sent.
        repeat(8) { lf() }
        emit(FEED_CUT)

        return out.toByteArray()
    }

    /**
     * Returns exactly width characters, padding shorter text with spaces and truncating longer
     * text.
     */
    private fun padRight(s: String, width: Int): String =
        if (s.length >= width) s.take(width) else s + " ".repeat(width - s.length)

    companion object {
        private const val CONNECT_TIMEOUT_MS = 22_000
        private const val READ_WRITE_TIMEOUT_MS = 12_000

        private val ESC_INIT = byteArrayOf(0x1B, 0x40)
        private val GS_DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)
        private val GS_LARGE = byteArrayOf(0x1D, 0x21, 0x11)
        private val GS_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
        private val ESC_BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
        private val ESC_BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
        private val LF = byteArrayOf(0x0A)
        private val FEED_CUT = byteArrayOf(0x1D, 0x56, 0x00)
    }
}
