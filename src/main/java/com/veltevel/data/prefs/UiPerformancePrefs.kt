/*
 * Holds several device-local display switches and a product grid style number in one private
 * preferences file. Each is exposed as a property that reads with its own default and writes
 * through apply without waiting for disk.
 */
package com.veltevel.data.prefs

import android.content.Context

/** Device-local UI performance and display preferences. */
class UiPerformancePrefs(context: Context) {

    private val prefs = context.getSharedPreferences("haze_ui_perf", Context.MODE_PRIVATE)

    var verboseLogsEnabled: Boolean
        get() = prefs.getBoolean(KEY_VERBOSE_LOGS, false)
        set(value) {
            prefs.edit().putBoolean(KEY_VERBOSE_LOGS, value).apply()
        }

    /**
     * Defaults to true when unset, as does productImagesEnabled, while verbose logs and light mode
     * default to false.
     */
    var lowImpactImagesEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOW_IMPACT_IMAGES, true)
        set(value) {
            prefs.edit().putBoolean(KEY_LOW_IMPACT_IMAGES, value).apply()
        }

    var productImagesEnabled: Boolean
        get() = prefs.getBoolean(KEY_PRODUCT_IMAGES, true)
        set(value) {
            prefs.edit().putBoolean(KEY_PRODUCT_IMAGES, value).apply()
        }

    /** Product grid style 1–10 (device-local). */
    var productButtonStyle: Int
        get() = prefs.getInt(KEY_PRODUCT_BUTTON_STYLE, 1).coerceIn(1, 10)
        set(value) {
            // Clamped on write and again on read, so setting 15 stores 10 and an out-of-range
            // stored value such as 0 reads back as 1.
            prefs.edit().putInt(KEY_PRODUCT_BUTTON_STYLE, value.coerceIn(1, 10)).apply()
        }

    /** Light theme (device-local). */
    var lightModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_LIGHT_MODE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_LIGHT_MODE, value).apply()
        }

    companion object {
        private const val KEY_VERBOSE_LOGS = "verbose_logs_enabled"
        private const val KEY_LOW_IMPACT_IMAGES = "low_impact_images_enabled"
        private const val KEY_PRODUCT_IMAGES = "product_images_enabled"
        private const val KEY_PRODUCT_BUTTON_STYLE = "product_button_style"
        private const val KEY_LIGHT_MODE = "light_mode_enabled"
    }
}
