/*
 * Turns a stored hex colour into an ARGB int, then styles product tiles with it. A numbered style
 * and light or dark mode choose the card's background, border colour, border width and corner
 * radius. The image area either loads the product image with Coil or shows a colour block with an
 * initial letter. The parsed colour feeds both styling functions, which write straight into the
 * views they are given and keep no state of their own.
 */
package com.veltevel.ui

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import coil.size.Precision
import com.google.android.material.card.MaterialCardView

/** Parse hex to Int; [fallbackColor] is returned when [hex] is blank or cannot be parsed. */
fun parseProductColor(hex: String?, fallbackColor: Int = 0xFF6366f1.toInt()): Int = try {
    // Null, empty or whitespace-only input skips parsing and returns the fallback directly.
    if (hex.isNullOrBlank()) {
        fallbackColor
    } else {
        // A missing leading hash is added, so "abc123" and "#abc123" parse alike; text that
        // parseColor rejects throws and ends in the catch below.
        android.graphics.Color.parseColor(
            if (hex.startsWith("#")) hex else "#$hex",
        )
    }
} catch (_: Exception) {
    fallbackColor
}

/**
 * Apply [style] (1–10) to [MaterialCardView] background, border and corner radius.
 */
fun MaterialCardView.applyProductButtonStyle(
    style: Int,
    productColor: Int,
    lightMode: Boolean,
) {
    // Out-of-range styles are clamped: 0 or a negative value acts as style 1, and 15 falls to the
    // else branch as style 10.
    val n = style.coerceIn(1, 10)
    // Density converts the Quad's dp width and radius to pixels below.
    val d = resources.displayMetrics.density
    val q =
        if (lightMode) {
            // In light mode every style shares this product-derived fill; only the border colour,
            // width and radius vary.
            val fillSurface = VenueBranding.lightProductTileBackground(productColor)
            val muted = 0xFF94a3b8.toInt()
            val edgeInner = VenueBranding.lightProductTileStroke(productColor)
            // Weighted 55% toward the muted constant and 45% toward the product colour; styles 2
            // and 8 use it.
            val mixMuted = androidx.core.graphics.ColorUtils.blendARGB(productColor, muted, 0.55f)
            when (n) {
                1 -> Quad(fillSurface, productColor, 2f, 14f)
                2 -> Quad(fillSurface, mixMuted, 1f, 12f)
                3 -> Quad(fillSurface, productColor, 2f, 16f)
                // Styles 4 to 7 and 9 blend a fixed accent with the product colour, keeping 45% of
                // the product colour so the border still follows the product.
                4 ->
                    Quad(
                        fillSurface,
                        androidx.core.graphics.ColorUtils.blendARGB(0xFF38bdf8.toInt(), productColor, 0.45f),
                        2f,
                        12f,
                    )
                5 ->
                    Quad(
                        fillSurface,
                        androidx.core.graphics.ColorUtils.blendARGB(0xFF22c55e.toInt(), productColor, 0.45f),
                        2f,
                        14f,
                    )
                6 ->
                    Quad(
                        fillSurface,
                        androidx.core.graphics.ColorUtils.blendARGB(0xFF60a5fa.toInt(), productColor, 0.45f),
                        1f,
                        18f,
                    )
                7 ->
                    Quad(
                        fillSurface,
                        androidx.core.graphics.ColorUtils.blendARGB(0xFFf472b6.toInt(), productColor, 0.45f),
                        2f,
                        14f,
                    )
                8 -> Quad(fillSurface, mixMuted, 1f, 12f)
                9 ->
                    Quad(
                        fillSurface,
                        androidx.core.graphics.ColorUtils.blendARGB(0xFF4ade80.toInt(), productColor, 0.45f),
                        2f,
                        14f,
                    )
                else -> Quad(fillSurface, edgeInner, 1f, 20f)
            }
        } else {
            // Dark mode uses fixed fills; only styles 1, 3 and 10 use the product colour as
            // border.
            when (n) {
                1 -> Quad(0xFF16213e.toInt(), productColor, 2f, 10f)
                2 -> Quad(0xFF1e293b.toInt(), 0xFF334155.toInt(), 1f, 6f)
                3 -> Quad(0xFF111827.toInt(), productColor, 3f, 14f)
                4 -> Quad(0xFF0f172a.toInt(), 0xFF38bdf8.toInt(), 2f, 8f)
                5 -> Quad(0xFF1f2937.toInt(), 0xFF22c55e.toInt(), 2f, 12f)
                6 -> Quad(0xFF172554.toInt(), 0xFF60a5fa.toInt(), 1f, 16f)
                7 -> Quad(0xFF3f1d2e.toInt(), 0xFFf472b6.toInt(), 2f, 12f)
                8 -> Quad(0xFF27272a.toInt(), 0xFFa1a1aa.toInt(), 1f, 4f)
                9 -> Quad(0xFF052e16.toInt(), 0xFF4ade80.toInt(), 2f, 10f)
                else -> Quad(0xFF3f3f46.toInt(), productColor, 1f, 18f)
            }
        }
    setCardBackgroundColor(q.bg)
    setStrokeColor(q.stroke)
    // Pixels are truncated, then floored at 1 so a thin border never vanishes: 1dp at density 0.75
    // gives 0.75, truncated to 0, raised to 1.
    strokeWidth = (q.widthDp * d).toInt().coerceAtLeast(1)
    radius = q.radiusDp * d
    // With no shadow, only the border marks the tile, and content is clipped to the rounded
    // outline.
    cardElevation = 0f
    clipToOutline = true
}

/**
 * Loads from [imageUrl] into [imageView], or shows colour [placeholderView] + [initialView] when no image.
 */
fun bindProductTileImage(
    imageUrl: String?,
    productColor: Int,
    productImagesEnabled: Boolean,
    lowImpactImagesEnabled: Boolean,
    imageView: ImageView,
    placeholderView: View,
    initialView: TextView,
    imageSectionHeightPx: Int,
) {
    val hasUrl = !imageUrl.isNullOrBlank()
    // A blank URL counts as no image; both the setting and a URL are needed to load.
    if (productImagesEnabled && hasUrl) {
        imageView.visibility = View.VISIBLE
        placeholderView.visibility = View.GONE
        initialView.visibility = View.GONE
        // The request runs asynchronously on Coil's shared loader, so this function returns before
        // the image arrives.
        val loader = Coil.imageLoader(imageView.context)
        val options =
            ImageRequest.Builder(imageView.context)
                .data(imageUrl)
                .target(imageView)
                .crossfade(false)
                .apply {
                    // Low-impact mode decodes smaller, allows inexact sizes and 16-bit RGB565
                    // pixels, and disallows hardware bitmaps.
                    if (lowImpactImagesEnabled) {
                        size(112, 112)
                        precision(Precision.INEXACT)
                        allowRgb565(true)
                        allowHardware(false)
                    } else {
                        size(192, 192)
                        precision(Precision.EXACT)
                    }
                    // The product colour fills the view while loading and if the load fails.
                    placeholder(android.graphics.drawable.ColorDrawable(productColor))
                    error(android.graphics.drawable.ColorDrawable(productColor))
                }
                .build()
        loader.enqueue(options)
    } else {
        // Clearing the drawable keeps an earlier image from remaining in the hidden view.
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        placeholderView.visibility = View.VISIBLE
        initialView.visibility = View.VISIBLE
        placeholderView.setBackgroundColor(productColor)
        // A zero height leaves the text size unchanged; 100px gives 45px, 200px gives 90 clamped
        // to 72, and 20px gives 9 raised to 12.
        if (imageSectionHeightPx > 0) {
            // Initial letter sized in pixels relative to the image section height.
            val sizePx = (imageSectionHeightPx * 0.45f).toInt().coerceIn(12, 72)
            initialView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx.toFloat())
        }
    }
}
