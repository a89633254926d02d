/*
 * Persists one training-mode boolean in a private preferences file, defaulting to off when never
 * set, with writes applied asynchronously.
 */
package com.veltevel.data.prefs

import android.content.Context

/**
 * Local on/off flag for training mode.
 */
class TrainingModeStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLED, value).apply()
        }

    companion object {
        private const val PREFS = "flint_training_mode"
        private const val KEY_ENABLED = "enabled"
    }
}
