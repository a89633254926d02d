/*
 * Turns sale receipts, card payment slips, two-column reports and bitmaps into raw ESC/POS byte
 * streams, then hands each stream to EscPosPrintRouter with the host, port, till config store and
 * assigned printer id. Each builder starts with ESC @ and adds the 80mm setup bytes when
 * use80mmPrintArea is set. It then lays text out in fixed-width columns derived from lineWidth,
 * feeds CUT_FEED_LINES lines and ends with a cut command. The public print methods report through
 * one onResult callback; an exception thrown while building or dispatching becomes a false result
 * with a message. forTill reads host, port and width from a TillConfigStore.
 */
package com.veltevel.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.veltevel.data.prefs.TillConfigStore
import java.nio.charset.Charset

/**
 * ESC/POS printer: builds receipts, card slips, reports and bitmaps as raw bytes and sends them
 * through [EscPosPrintRouter].
 */
class EpsonEscPosPrinter(
    private val host: String = "192.168.1.130",
    private val port: Int = 9100,
    private val charset: Charset = Charset.forName("ISO-8859-1"),
    private val lineWidth: Int = DEFAULT_LINE_WIDTH_CHARS,
    private val appContext: Context? = null,
    private val tillConfigStore: TillConfigStore? = null,
) {
    companion object {
        /** 80mm roll printable width in dots. */
        const val DOT_WIDTH_80MM = 576

        /** 58mm roll printable width in dots. */
        const val DOT_WIDTH_58MM = 384

        /**
         * Characters per line when no width is given; nameWidth, the centring and the dash rules
         * all scale from the chosen width.
         */
        const val DEFAULT_LINE_WIDTH_CHARS = 48

        const val LINE_WIDTH_58MM_CHARS = 32

        const val LINE_WIDTH_80MM_CHARS = 48

        const val MAX_LINE_WIDTH_CHARS = 48

        /**
         * Number of line feeds sent before the cut command in all four builders.
         */
        private const val CUT_FEED_LINES = 8

        /** ESC/POS setup sent after init for the 80mm print area. */
        fun sunmi80mmSetupAfterInit(): ByteArray = byteArrayOf(
            0x1B, 0x21, 0x00,
            0x1D, 0x21, 0x00,
            0x1D, 0x57, 64, 2,
        )

        /** ESC @ followed by the 80mm setup. */
        fun sunmi80mmPrefix(): ByteArray = byteArrayOf(0x1B, 0x40) + sunmi80mmSetupAfterInit()

        /**
         * Ensures the 80mm setup directly follows a printer reset. If the payload already starts
         * with ESC @, the setup is spliced in after those two bytes, so [1B 40 0A] becomes [1B 40,
         * setup, 0A]. Any other payload, including an empty one, gets the full reset-plus-setup
         * prefix in front.
         */
        fun ensureSunmi80mmSetup(bytes: ByteArray): ByteArray {
            val setup = sunmi80mmSetupAfterInit()
            if (bytes.size >= 2 && bytes[0] == 0x1B.toByte() && bytes[1] == 0x40.toByte()) {
                return byteArrayOf(0x1B, 0x40) + setup + bytes.copyOfRange(2, bytes.size)
            }
            return sunmi80mmPrefix() + bytes
        }

        /**
         * Builds a fixed payload: a printer reset followed by three fixed command sequences,
         * identical on every call.
         */
        fun cashDrawerKickPayload(): ByteArray = buildList<Byte> {
            esc(0x1B, 0x40)
            esc(0x1B, 0x70, 0x00, 0x3C, 0xFF)
            esc(0x1B, 0x70, 0x01, 0x3C, 0xFF)
            esc(0x10, 0x14, 0x01, 0x00, 0x01)
        }.toByteArray()

        /**
         * Companion-level copy of the byte helper, because the companion cannot call the instance
         * extension of the same name.
         */
        private fun MutableList<Byte>.esc(vararg bytes: Int) {
            bytes.forEach { add(it.toByte()) }
        }

        /**
         * Default arguments are read from the store at call time. A USB-assigned printer gets port
         * 0, and a null or blank host falls back to a fixed default host. The width is clamped to
         * 16..48, so a requested 60 becomes 48 and 10 becomes 16.
         */
        fun forTill(
            context: Context,
            store: TillConfigStore,
            host: String? = store.resolveReceiptPrinterHost(),
            port: Int = if (store.isAssignedUsbPrinter) 0 else store.assignedPrinterPort,
            lineWidth: Int = if (store.shouldUseSunmiInnerPrinter()) {
                LINE_WIDTH_80MM_CHARS
            } else {
                DEFAULT_LINE_WIDTH_CHARS
            },
        ): EpsonEscPosPrinter = EpsonEscPosPrinter(
            host = host?.takeIf { !it.isBlank() } ?: "127.0.0.1",
            port = port,
            lineWidth = lineWidth.coerceIn(16, MAX_LINE_WIDTH_CHARS),
            appContext = context.applicationContext,
            tillConfigStore = store,
        )
    }

    /**
     * Money values print through amt with two decimals. Subtotal and discount lines appear only
     * when discountTotal is above zero, the change line only when changeGiven is above zero, and
     * the date line only when both dateStr and timeStr are set. An empty headerLines list selects
     * a built-in header instead.
     */
    data class Receipt(
        val lines: List<ReceiptLine>,
        val subtotal: Double,
        val discountTotal: Double,
        val total: Double,
        val paymentMethod: String,
        val changeGiven: Double = 0.0,
        val dateStr: String? = null,
        val timeStr: String? = null,
        val txnRef: String? = null,
        val headerLines: List<ReceiptHeaderLine> = emptyList(),
        val footerLines: List<ReceiptHeaderLine> = emptyList(),
        val paymentDetailLines: List<Pair<String, String>> = emptyList(),
    )

    /**
     * alignment must be exactly "right" or "left" to take effect; any other string centres the
     * text. Blank text prints as an empty line whatever the other fields say.
     */
    data class ReceiptHeaderLine(
        val text: String,
        val bold: Boolean,
        val alignment: String,
    )

    /**
     * sectionHeader prints as a bold centred line before the item only when it is non-blank.
     * discountAmount prints as its own line only when it is above zero.
     */
    data class ReceiptLine(
        val name: String,
        val quantity: Int,
        val unitPrice: Double,
        val lineTotal: Double,
        val discountAmount: Double = 0.0,
        val sectionHeader: String? = null,
        val detailLines: List<String> = emptyList(),
    )

    /**
     * Width of the item-name column: 14 characters are left for quantity and amount, within
     * 12..two thirds of the line. At 48 characters 34 is capped to 32; at 32 characters 18 stays
     * 18.
     */
    private val nameWidth = (lineWidth - 14).coerceIn(12, lineWidth * 2 / 3)
    /**
     * Quantity column, right-aligned, so "x3" prints as four spaces then x3.
     */
    private val qtyWidth = 6
    /**
     * True for any width of 48 or more, or when the store asks for the inner printer. It decides
     * both the setup bytes and the bitmap dot width.
     */
    private val use80mmPrintArea = (tillConfigStore?.shouldUseSunmiInnerPrinter() == true) ||
        lineWidth >= LINE_WIDTH_80MM_CHARS

    /**
     * Building happens inside the try, so a formatting exception reaches onResult as false instead
     * of propagating; a null message is replaced with a generic one.
     */
    fun printReceipt(receipt: Receipt, onResult: (Boolean, String?) -> Unit) {
        try {
            EscPosPrintRouter.sendBytes(
                appContext,
                tillConfigStore,
                host,
                port,
                buildEscPosReceipt(receipt),
                onResult,
                tillConfigStore?.assignedPrinterId,
            )
        } catch (e: Exception) {
            onResult(false, e.message ?: "Print failed")
        }
    }

    fun printCardPaymentSlip(slip: CardPaymentSlip, onResult: (Boolean, String?) -> Unit) {
        try {
            EscPosPrintRouter.sendBytes(
                appContext,
                tillConfigStore,
                host,
                port,
                buildEscPosCardSlip(slip),
                onResult,
                tillConfigStore?.assignedPrinterId,
            )
        } catch (e: Exception) {
            onResult(false, e.message ?: "Card slip print failed")
        }
    }

    fun printLeftRightReport(
        title: String,
        rows: List<Pair<String, String>>,
        onResult: (Boolean, String?) -> Unit,
    ) {
        try {
            EscPosPrintRouter.sendBytes(
                appContext,
                tillConfigStore,
                host,
                port,
                buildEscPosLeftRightReport(title, rows),
                onResult,
                tillConfigStore?.assignedPrinterId,
            )
        } catch (e: Exception) {
            onResult(false, e.message ?: "Print failed")
        }
    }

    /**
     * Unlike the print methods, this delegates straight to the router's drawer call without
     * building bytes here or catching exceptions.
     */
    fun fireCashDrawerKick(onResult: (Boolean, String?) -> Unit) {
        EscPosPrintRouter.openCashDrawer(
            appContext,
            tillConfigStore,
            host,
            port,
            onResult,
            tillConfigStore?.assignedPrinterId,
        )
    }

    /**
     * Scaling and raster encoding run inside the try, so a failure in either is reported through
     * onResult.
     */
    fun printBitmap(bitmap: Bitmap, onResult: (Boolean, String?) -> Unit) {
        try {
            EscPosPrintRouter.sendBytes(
                appContext,
                tillConfigStore,
                host,
                port,
                buildEscPosBitmap(bitmap),
                onResult,
                tillConfigStore?.assignedPrinterId,
            )
        } catch (e: Exception) {
            onResult(false, e.message ?: "Bitmap print failed")
        }
    }

    /**
     * Two decimals in the default locale, so the decimal separator follows that locale; 3.5 prints
     * as 3.50 with a point separator.
     */
    private fun amt(value: Double): String = String.format("%.2f", value)

    private fun MutableList<Byte>.emit(b: Int) {
        add(b.toByte())
    }

    private fun MutableList<Byte>.emitBytes(bytes: ByteArray) {
        addAll(bytes.toList())
    }

    /**
     * Characters the configured charset cannot encode are replaced by the charset's replacement
     * byte rather than failing.
     */
    private fun MutableList<Byte>.emitText(text: String) {
        emitBytes(text.toByteArray(charset))
    }

    private fun MutableList<Byte>.lf() = emit(0x0A)

    private fun MutableList<Byte>.esc(vararg bytes: Int) {
        bytes.forEach { emit(it) }
    }

    /** GS v 0 raster bitmap, scaled down to the print width and thresholded to black and white. */
    private fun buildEscPosBitmap(source: Bitmap): ByteArray {
        // Never upscales: a 300-pixel-wide source stays 300 dots, while a 1000-pixel source on
        // 80mm becomes 576.
        val targetWidth = (if (use80mmPrintArea) DOT_WIDTH_80MM else DOT_WIDTH_58MM).coerceAtMost(source.width)
        // The height is scaled by the same ratio to keep the aspect: 1000x800 becomes 576x460, and
        // a very thin image still gets at least one row.
        val scale = targetWidth.toFloat() / source.width
        val bitmap = Bitmap.createScaledBitmap(
            source,
            targetWidth,
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        val width = bitmap.width
        val height = bitmap.height
        // Each raster byte holds eight pixels, so the width rounds up: 576 dots give 72 bytes, and
        // 300 give 38, with the last 4 bits left white.
        val widthBytes = (width + 7) / 8
        val out = mutableListOf<Byte>()
        // The raster path resets and adds the setup itself instead of using ensureSunmi80mmSetup.
        out.esc(0x1B, 0x40)
        if (use80mmPrintArea) {
            out.emitBytes(sunmi80mmSetupAfterInit())
        }
        var y = 0
        while (y < height) {
            // The image is sent in bands of at most 24 rows, each with its own GS v 0 header; 460
            // rows give 19 full bands plus one of 4.
            val slice = minOf(24, height - y)
            out.esc(0x1D, 0x76, 0x30, 0x00)
            // Width in bytes and band height follow as little-endian low/high byte pairs.
            out.emit(widthBytes and 0xFF)
            out.emit((widthBytes shr 8) and 0xFF)
            out.emit(slice and 0xFF)
            out.emit((slice shr 8) and 0xFF)
            for (row in 0 until slice) {
                val srcY = y + row
                for (xByte in 0 until widthBytes) {
                    var gray = 0
                    for (bit in 0 until 8) {
                        val x = xByte * 8 + bit
                        if (x < width) {
                            val pixel = bitmap.getPixel(x, srcY)
                            // Standard weighted luminance on a 0..255 scale. A fully transparent
                            // pixel reads as zero in every channel, so it prints black.
                            val luminance =
                                (Color.red(pixel) * 0.299 +
                                    Color.green(pixel) * 0.587 +
                                    Color.blue(pixel) * 0.114)
                            // Darker than 160 sets the bit; pure red (76.2) prints black, mid grey
                            // 200 stays white.
                            if (luminance < 160) {
                                // The most significant bit is the leftmost pixel, so bit 0 of the
                                // loop sets 0x80.
                                gray = gray or (0x80 shr bit)
                            }
                        }
                    }
                    out.emit(gray)
                }
            }
            y += slice
        }
        repeat(CUT_FEED_LINES) { out.esc(0x0A) }
        out.esc(0x1D, 0x56, 0x00)
        // createScaledBitmap can return the source itself when no resize is needed, and the
        // caller's bitmap must not be recycled, hence the identity check.
        if (bitmap !== source) bitmap.recycle()
        return out.toByteArray()
    }

    private fun buildEscPosReceipt(receipt: Receipt): ByteArray = buildList<Byte> {
        esc(0x1B, 0x40)
        if (use80mmPrintArea) {
            emitBytes(sunmi80mmSetupAfterInit())
        }
        lf()
        // Bold is switched on before a header line and off only after its line feed, so each bold
        // line is fully enclosed.
        if (receipt.headerLines.isNotEmpty()) {
            receipt.headerLines.forEach { headerLine ->
                if (headerLine.text.isBlank()) {
                    lf()
                } else {
                    if (headerLine.bold) esc(0x1B, 0x45, 0x01)
                    emitText(formatAligned(headerLine.text, headerLine.alignment))
                    lf()
                    if (headerLine.bold) esc(0x1B, 0x45, 0x00)
                }
            }
        } else {
            // Fallback header used only when headerLines is empty.
            esc(0x1B, 0x45, 0x01)
            emitText(center("SAMPLE SHOP RECEIPT"))
            lf()
            esc(0x1B, 0x45, 0x00)
            lf()
            emitText(("Phone: ").take(lineWidth))
            lf()
            emitText(("Web: ").take(lineWidth))
            lf()
            emitText(("Email: ").take(lineWidth))
            lf()
        }
        lf()
        if (receipt.dateStr != null && receipt.timeStr != null) {
            emitText(("Date: ${receipt.dateStr}   Time: ${receipt.timeStr}").take(lineWidth))
            lf()
        }
        if (receipt.txnRef != null) {
            emitText(("Txn: ${receipt.txnRef}").take(lineWidth))
            lf()
        }
        lf()
        emitText("-".repeat(lineWidth))
        lf()
        // Column heading uses the same layout as item rows: at 48 wide, "Item" padded to 32, "Qty"
        // right-aligned in 6, then "Total" at the right edge.
        emitText(lineWithAmount("Item", "Qty", "Total"))
        lf()
        emitText("-".repeat(lineWidth))
        lf()
        receipt.lines.forEach { line ->
            line.sectionHeader?.takeIf { it.isNotBlank() }?.let { section ->
                esc(0x1B, 0x45, 0x01)
                emitText(center(section.take(lineWidth)))
                lf()
                esc(0x1B, 0x45, 0x00)
            }
            // The name is cut to the column width and then trimmed, so trailing spaces from the
            // cut are dropped before padding.
            emitText(
                lineWithAmount(
                    line.name.take(nameWidth).trim(),
                    "x${line.quantity}",
                    amt(line.lineTotal),
                ),
            )
            lf()
            // Detail text is cut to the name plus quantity width (38 at 48 wide), then the
            // indented line is cut again to lineWidth.
            line.detailLines.forEach { detail ->
                emitText(("  - ${detail.take(nameWidth + qtyWidth)}").take(lineWidth))
                lf()
            }
            if (line.discountAmount > 0) {
                emitText(leftRight("  discount", "-${amt(line.discountAmount)}"))
                lf()
            }
        }
        emitText("-".repeat(lineWidth))
        lf()
        if (receipt.discountTotal > 0) {
            emitText(leftRight("Subtotal", amt(receipt.subtotal)))
            lf()
            emitText(leftRight("Discount", "-${amt(receipt.discountTotal)}"))
            lf()
        }
        esc(0x1B, 0x45, 0x01)
        emitText(leftRight("TOTAL", amt(receipt.total)))
        lf()
        esc(0x1B, 0x45, 0x00)
        lf()
        emitText(leftRight("Payment", receipt.paymentMethod.uppercase()))
        lf()
        if (receipt.changeGiven > 0) {
            emitText(leftRight("Change", amt(receipt.changeGiven)))
            lf()
        }
        if (receipt.paymentDetailLines.isNotEmpty()) {
            lf()
            receipt.paymentDetailLines.forEach { (label, value) ->
                emitText(leftRight(label.take(lineWidth), value.take(lineWidth)))
                lf()
            }
        }
        lf()
        emitText(center("Thank you!"))
        lf()
        lf()
        lf()
        // Three line feeds plus CUT_FEED_LINES before the cut, so the receipt feeds 11 lines in
        // total.
        repeat(CUT_FEED_LINES) { lf() }
        esc(0x1D, 0x56, 0x00)
    }.toByteArray()

    /**
     * Card slip layout: centred merchant block, date/time and reference rows, an optional item
     * list from basketReceipt, then the bold total, card details, the CVM result and the footer
     * legend and note.
     */
    private fun buildEscPosCardSlip(slip: CardPaymentSlip): ByteArray = buildList<Byte> {
        esc(0x1B, 0x40)
        if (use80mmPrintArea) {
            emitBytes(sunmi80mmSetupAfterInit())
        }
        lf()
        esc(0x1B, 0x45, 0x01)
        emitText(center(slip.merchantName.take(lineWidth)))
        lf()
        esc(0x1B, 0x45, 0x00)
        for (addrLine in slip.merchantAddressLines) {
            emitText(center(addrLine.take(lineWidth)))
            lf()
        }
        slip.mid?.let {
            emitText(center("MID: $it".take(lineWidth)))
            lf()
        }
        slip.tid?.let {
            emitText(center("TID: $it".take(lineWidth)))
            lf()
        }
        lf()
        emitText("-".repeat(lineWidth))
        lf()
        val dateLine = "DATE: ${slip.dateStr}"
        val timeLine = "TIME: ${slip.timeStr}"
        // Side by side only if both fit with at least three spaces between them. At 32 wide, a
        // 16-character date and a 14-character time need 33, so they are joined with three spaces
        // and cut to 32.
        if (dateLine.length + timeLine.length + 3 <= lineWidth) {
            emitText(leftRight(dateLine, timeLine))
        } else {
            emitText("$dateLine   $timeLine".take(lineWidth))
        }
        lf()
        val refLine = slip.receiptNumber?.let { "REF NO: $it" }
        val batchLine = slip.batchNumber?.let { "BATCH: $it" }
        // The row is skipped when neither reference nor batch is set; the final branch is reached
        // only when batchLine is non-null, which the enclosing check guarantees.
        if (refLine != null || batchLine != null) {
            val refBatch = when {
                refLine != null && batchLine != null -> {
                    if (refLine.length + batchLine.length + 3 <= lineWidth) {
                        leftRight(refLine, batchLine)
                    } else {
                        "$refLine   $batchLine".take(lineWidth)
                    }
                }
                refLine != null -> refLine.take(lineWidth)
                else -> batchLine!!.take(lineWidth)
            }
            emitText(refBatch)
            lf()
        }
        lf()
        // The item block repeats the receipt's item layout but omits the receipt's total, payment
        // and change lines; the slip's own amount is printed below as TOTAL.
        slip.basketReceipt?.let { basket ->
            emitText("-".repeat(lineWidth))
            lf()
            esc(0x1B, 0x45, 0x01)
            emitText(center("ITEMS"))
            lf()
            esc(0x1B, 0x45, 0x00)
            emitText(lineWithAmount("Item", "Qty", "Total"))
            lf()
            emitText("-".repeat(lineWidth))
            lf()
            basket.lines.forEach { line ->
                line.sectionHeader?.takeIf { it.isNotBlank() }?.let { section ->
                    esc(0x1B, 0x45, 0x01)
                    emitText(center(section.take(lineWidth)))
                    lf()
                    esc(0x1B, 0x45, 0x00)
                }
                emitText(
                    lineWithAmount(
                        line.name.take(nameWidth).trim(),
                        "x${line.quantity}",
                        amt(line.lineTotal),
                    ),
                )
                lf()
                line.detailLines.forEach { detail ->
                    emitText(("  - ${detail.take(nameWidth + qtyWidth)}").take(lineWidth))
                    lf()
                }
                if (line.discountAmount > 0) {
                    emitText(leftRight("  discount", "-${amt(line.discountAmount)}"))
                    lf()
                }
            }
            emitText("-".repeat(lineWidth))
            lf()
            if (basket.discountTotal > 0) {
                emitText(leftRight("Subtotal", amt(basket.subtotal)))
                lf()
                emitText(leftRight("Discount", "-${amt(basket.discountTotal)}"))
                lf()
            }
        }
        esc(0x1B, 0x45, 0x01)
        emitText(leftRight("TOTAL:", amt(slip.amountGbp)))
        lf()
        esc(0x1B, 0x45, 0x00)
        lf()
        esc(0x1B, 0x45, 0x01)
        emitText(center("*** ${slip.transactionType} ***"))
        lf()
        esc(0x1B, 0x45, 0x00)
        lf()
        slip.cardScheme?.let {
            emitText("CARD: ${it.uppercase()}".take(lineWidth))
            lf()
        }
        slip.panMasked?.let {
            emitText("PAN: $it".take(lineWidth))
            lf()
        }
        // Uppercased label and bracketed AID joined by a space, and a missing part is simply left
        // out. Only the auth code is also skipped when blank; the other optional fields print
        // whenever they are non-null.
        val appParts = buildList {
            slip.applicationLabel?.uppercase()?.let { add(it) }
            slip.aid?.let { add("($it)") }
        }.joinToString(" ").trim()
        if (appParts.isNotBlank()) {
            // Five characters are reserved for the "APP: " prefix, so the assembled text fits
            // within lineWidth.
            emitText("APP: ${appParts.take(lineWidth - 5)}".take(lineWidth))
            lf()
        }
        slip.entryMethod?.let {
            emitText("METHOD: $it".take(lineWidth))
            lf()
        }
        slip.authCode?.takeIf { it.isNotBlank() }?.let {
            emitText("AUTH CODE: $it".take(lineWidth))
            lf()
        }
        slip.responseCode?.let {
            emitText("DIAGNOSTIC CODE: $it".take(lineWidth))
            lf()
        }
        lf()
        // The CVM result prints bold and centred with a blank line after it, and only when
        // present.
        slip.cvmResult?.let { cvm ->
            esc(0x1B, 0x45, 0x01)
            emitText(center(cvm.take(lineWidth)))
            lf()
            esc(0x1B, 0x45, 0x00)
            lf()
        }
        esc(0x1B, 0x45, 0x01)
        emitText(center(slip.footerLegend.take(lineWidth)))
        lf()
        esc(0x1B, 0x45, 0x00)
        emitText(center(slip.footerNote.take(lineWidth)))
        lf()
        repeat(CUT_FEED_LINES) { lf() }
        esc(0x1D, 0x56, 0x00)
    }.toByteArray()

    /**
     * Writes a label/value row into the given buffer only when the value has visible text.
     */
    private fun cardSlipLine(printer: EpsonEscPosPrinter, out: MutableList<Byte>, label: String, value: String?) {
        if (!value.isNullOrBlank()) {
            out.emitText(printer.leftRight(label, value))
            out.lf()
        }
    }

    /**
     * Bold centred title, a dash rule, then one leftRight row per pair; an empty rows list still
     * prints the title and the rule.
     */
    private fun buildEscPosLeftRightReport(title: String, rows: List<Pair<String, String>>): ByteArray = buildList<Byte> {
        esc(0x1B, 0x40)
        if (use80mmPrintArea) {
            emitBytes(sunmi80mmSetupAfterInit())
        }
        esc(0x1B, 0x45, 0x01)
        emitText(center(title.take(lineWidth)))
        lf()
        esc(0x1B, 0x45, 0x00)
        emitText("-".repeat(lineWidth))
        lf()
        rows.forEach { (left, right) ->
            emitText(leftRight(left.take(lineWidth), right.take(lineWidth)))
            lf()
        }
        repeat(CUT_FEED_LINES) { lf() }
        esc(0x1D, 0x56, 0x00)
    }.toByteArray()

    /**
     * The name is padded to nameWidth and the quantity right-aligned in qtyWidth. The gap is
     * whatever remains before the amount but never less than one space, so a very long amount
     * pushes the line past lineWidth.
     */
    private fun lineWithAmount(name: String, qty: String, amount: String): String {
        val n = name.take(nameWidth).padEnd(nameWidth)
        val q = qty.take(qtyWidth).padStart(qtyWidth)
        val gap = (lineWidth - nameWidth - qtyWidth - amount.length).coerceAtLeast(1)
        return "$n$q${" ".repeat(gap)}$amount"
    }

    /**
     * Pads only on the left; at 48 wide, "Thank you!" (10 characters) gets 19 leading spaces. Text
     * at or beyond the width is not cut here.
     */
    private fun center(text: String): String {
        val pad = ((lineWidth - text.length).coerceAtLeast(0)) / 2
        return " ".repeat(pad) + text
    }

    /**
     * Clips to lineWidth first, so the padding is never negative. Left alignment pads with
     * trailing spaces to the full width; right alignment pads in front.
     */
    private fun formatAligned(text: String, alignment: String): String {
        val clipped = text.take(lineWidth)
        return when (alignment) {
            "right" -> " ".repeat((lineWidth - clipped.length).coerceAtLeast(0)) + clipped
            "left" -> clipped.padEnd(lineWidth)
            else -> " ".repeat(((lineWidth - clipped.length).coerceAtLeast(0)) / 2) + clipped
        }
    }

    /**
     * At least one space always separates the two sides, so an oversized pair yields a line longer
     * than lineWidth rather than overlapping text.
     */
    private fun leftRight(left: String, right: String): String {
        val gap = (lineWidth - left.length - right.length).coerceAtLeast(1)
        return "$left${" ".repeat(gap)}$right"
    }
}
