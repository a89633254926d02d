/*
 * Renders text as a square black-and-white QR code bitmap of the requested pixel size, returning
 * null if encoding or bitmap creation throws.
 */
package com.veltevel.postsale

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.util.EnumMap

object PostSaleQrBitmap {

    fun encode(content: String, sizePx: Int): Bitmap? {
        return try {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
                // One module of quiet zone instead of ZXing's larger default border.
                put(EncodeHintType.MARGIN, 1)
            }
            val bits = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            // Uses the matrix's own size, which can exceed sizePx when the content needs more
            // modules.
            val pixels = IntArray(bits.width * bits.height)
            for (y in 0 until bits.height) {
                val offset = y * bits.width
                for (x in 0 until bits.width) {
                    pixels[offset + x] = if (bits.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(bits.width, bits.height, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, bits.width, 0, 0, bits.width, bits.height)
            }
        } catch (_: Exception) {
            null
        }
    }
}
