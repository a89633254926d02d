/*
 * Holds one flag for whether the customer display is used, defaulting to true when unset, with
 * each get and set going straight to SharedPreferences.
 */
package com.veltevel.data.prefs

import android.content.Context

class CustomerDisplayPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("haze_customer_display", Context.MODE_PRIVATE)

    var useCustomerDisplay: Boolean
        get() = prefs.getBoolean(KEY_USE, true)
        set(value) {
            prefs.edit().putBoolean(KEY_USE, value).apply()
        }

    companion object {
        private const val KEY_USE = "use_customer_display"
    }
}
