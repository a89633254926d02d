package com.veltevel.data.renbeza

import android.util.Log
import com.veltevel.data.prefs.TillConfigStore

/**
 * Card sale, refund and cancel for the "renbeza_app" provider. The transactions go to the RenbeZa
 * payment app through the io.renbeza.client SDK (RenbeZaCheckout.kt: [runSale], [runRefund],
 * [cancel]); this object keeps the one in progress so that [stop] can abort it.
 */
object RenbeZaCheckoutController {

    private const val TAG = "RenbeZaCheckout"

    /** Aborts the transaction in progress at the payment app; null when none is. */
    @Volatile
    internal var abortActive: (() -> Unit)? = null

    fun isEnabled(store: TillConfigStore): Boolean = store.isRenbeZaApp

    fun isCheckoutActive(): Boolean = abortActive != null

    fun syncWithTillConfig(store: TillConfigStore) {
        if (!isEnabled(store)) stop()
    }

    fun stop() {
        abortActive?.invoke()
        abortActive = null
        Log.i(TAG, "RenbeZa checkout stopped")
    }
}
