/*
 * Persists the chosen cash drawer source as its stored string and turns it into a display label or
 * an open-allowed check, rereading the preference on every call.
 */
package com.veltevel.data.prefs

import android.content.Context

class CashDrawerPrefs(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing or unrecognised stored values fall back to AUTO through fromPref.
     */
    fun getSource(): CashDrawerSource =
        CashDrawerSource.fromPref(prefs.getString(KEY_SOURCE, null))

    fun setSource(source: CashDrawerSource) {
        prefs.edit().putString(KEY_SOURCE, source.prefValue).apply()
    }

    fun displayLabel(): String = when (getSource()) {
        CashDrawerSource.AUTO -> "Auto (onboard then printer)"
        CashDrawerSource.ONBOARD -> "Onboard (MT cashbox)"
        CashDrawerSource.PRINTER -> "Receipt printer"
        CashDrawerSource.TTY_S1 -> "Onboard serial ttyS1"
        CashDrawerSource.TTY_S6 -> "Onboard serial ttyS6"
        CashDrawerSource.OFF -> "Off"
    }

    /**
     * AUTO needs either an onboard drawer or an ESC/POS receipt output in the till config, while
     * ONBOARD and the two serial choices return true without consulting the store.
     */
    fun canOpenDrawer(store: TillConfigStore): Boolean = when (getSource()) {
        CashDrawerSource.AUTO -> store.hasOnboardCashDrawer || store.hasEscPosReceiptOutput()
        CashDrawerSource.ONBOARD,
        CashDrawerSource.TTY_S1,
        CashDrawerSource.TTY_S6 -> true
        CashDrawerSource.PRINTER -> store.hasEscPosReceiptOutput()
        CashDrawerSource.OFF -> false
    }

    companion object {
        private const val PREFS = "haze_cash_drawer"
        private const val KEY_SOURCE = "source"
    }
}
