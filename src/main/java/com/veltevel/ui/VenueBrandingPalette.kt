/*
 * Builds the app's UI colour palette from fixed dark and light base palettes and the till's
 * configured brand colours. resolve reads the device light-mode preference and hands it to
 * fromTillConfig, which picks a base palette and overlays any brand colours it can parse. When no
 * brand colour parses, the shared base instance is returned unchanged. Otherwise primary-derived
 * shades, the splash tint and the text colour on primary are recomputed, while background, panel,
 * border and surface text colours are kept from the base so surface text stays paired with the
 * surfaces it was chosen for.
 */
package com.veltevel.ui

import android.content.Context
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.UiPerformancePrefs

/**
 * Derives a small UI palette from the till's brand colours.
 * When no brand colour is set, the plain [LIGHT] or [DARK] palette is used.
 */
data class VenueBrandingPalette(
    val primary: Int,
    val primaryDark: Int,
    val highlight: Int,
    val secondary: Int,
    val background: Int,
    /** Splash background; tinted from [primary] for custom brands. */
    val splashBackground: Int,
    val panel: Int,
    val panelLight: Int,
    val border: Int,
    val onPrimary: Int,
    val onSurface: Int,
    val onSurfaceMuted: Int,
    val isLight: Boolean,
    val hasCustomBrand: Boolean
) {
    companion object {
        val DARK = VenueBrandingPalette(
            primary = Color.parseColor("#2563eb"),
            primaryDark = Color.parseColor("#1d4ed8"),
            highlight = Color.parseColor("#3b82f6"),
            secondary = Color.parseColor("#22d3ee"),
            background = Color.parseColor("#0a0f1a"),
            splashBackground = Color.parseColor("#0b2230"),
            panel = Color.parseColor("#1e293b"),
            panelLight = Color.parseColor("#334155"),
            border = Color.parseColor("#475569"),
            onPrimary = 0xFFFFFFFF.toInt(),
            onSurface = 0xFFFFFFFF.toInt(),
            onSurfaceMuted = Color.parseColor("#94a3b8"),
            isLight = false,
            hasCustomBrand = false
        )

        val LIGHT = VenueBrandingPalette(
            primary = Color.parseColor("#2563eb"),
            primaryDark = Color.parseColor("#1d4ed8"),
            highlight = Color.parseColor("#3b82f6"),
            secondary = Color.parseColor("#0891b2"),
            background = Color.parseColor("#ffffff"),
            splashBackground = Color.parseColor("#f8fafc"),
            panel = Color.parseColor("#f8fafc"),
            panelLight = Color.parseColor("#f1f5f9"),
            border = Color.parseColor("#e2e8f0"),
            onPrimary = 0xFFFFFFFF.toInt(),
            onSurface = Color.parseColor("#0f172a"),
            onSurfaceMuted = Color.parseColor("#64748b"),
            isLight = true,
            hasCustomBrand = false
        )

        /**
         * The same instance as DARK, so equality checks against DEFAULT and DARK always agree.
         */
        val DEFAULT = DARK

        /** Resolve from prefs using this device's Light/Dark mode toggle. */
        fun resolve(context: Context): VenueBrandingPalette {
            val lightPref = UiPerformancePrefs(context).lightModeEnabled
            return fromTillConfig(TillConfigStore(context), lightMode = lightPref)
        }

        fun fromTillConfig(
            store: TillConfigStore,
            /** User toggle — light vs dark surfaces (venue brand colours stay the same). */
            lightMode: Boolean = false
        ): VenueBrandingPalette {
            val base = if (lightMode) LIGHT else DARK
            // The screen-specific colour wins, and the general brand colour is tried only when the
            // screen value is missing or does not parse; secondary follows the same order.
            val primary = VenueBranding.parseHexColor(store.screenPrimaryColor)
                ?: VenueBranding.parseHexColor(store.brandColor)
            val secondary = VenueBranding.parseHexColor(store.screenSecondaryColor)
                ?: VenueBranding.parseHexColor(store.brandSecondaryColor)

            // Only here is hasCustomBrand false; a single parsed colour is enough to take the
            // custom path below.
            if (primary == null && secondary == null) {
                return base
            }

            // A missing colour falls back to the base value. For example, if only a secondary is
            // set, primary stays the base blue, but primaryDark and highlight are still recomputed
            // from it and hasCustomBrand is true.
            val p = primary ?: base.primary
            val s = secondary ?: base.secondary
            val primaryDark = VenueBranding.darken(p, 0.12f)
            val highlight = VenueBranding.lighten(p, 0.08f)

            // The blend ratio is the weight of the second colour. In light mode the result is 92%
            // base splash and 8% brand; in dark mode it mixes 18% brand into the plain background
            // rather than the dark splash colour.
            val splashBackground = if (lightMode) {
                ColorUtils.blendARGB(p, base.splashBackground, 0.92f)
            } else {
                ColorUtils.blendARGB(p, base.background, 0.82f)
            }

            val panel = base.panel
            val panelLight = base.panelLight
            val border = base.border

            return VenueBrandingPalette(
                primary = p,
                primaryDark = primaryDark,
                highlight = highlight,
                secondary = s,
                background = base.background,
                splashBackground = splashBackground,
                panel = panel,
                panelLight = panelLight,
                border = border,
                onPrimary = VenueBranding.contrastOn(p),
                onSurface = base.onSurface,
                onSurfaceMuted = base.onSurfaceMuted,
                isLight = lightMode,
                hasCustomBrand = true
            )
        }
    }
}
