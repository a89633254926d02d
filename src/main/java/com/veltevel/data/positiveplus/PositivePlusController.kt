/*
 * Passes events from the POSitive Plus integration to at most one registered checkout listener and
 * remembers the last transaction identifier. The listener is held through a WeakReference, so
 * dispatching does nothing when none is registered or it has been collected.
 */
package com.veltevel.data.positiveplus

import java.lang.ref.WeakReference

object PositivePlusController {

    interface Listener {
        fun onStatusEvent(statusEvent: String)
        fun onTransactionResult(result: PositivePlusTransactionResult)
        fun onError(code: String?, message: String)
    }

    private var checkoutListenerRef: WeakReference<Listener>? = null

    private var lastUti: String? = null

    /**
     * Replaces any previous listener, and null unregisters it.
     */
    fun setCheckoutListener(listener: Listener?) {
        checkoutListenerRef = listener?.let { WeakReference(it) }
    }

    /**
     * Overwritten on each call, so only the latest value is kept.
     */
    fun rememberUti(uti: String) {
        lastUti = uti
    }

    fun getLastUti(): String? = lastUti

    fun dispatchStatusEvent(statusEvent: String) {
        checkoutListenerRef?.get()?.onStatusEvent(statusEvent)
    }

    fun dispatchTransactionResult(result: PositivePlusTransactionResult) {
        checkoutListenerRef?.get()?.onTransactionResult(result)
    }

    fun dispatchError(code: String?, message: String) {
        checkoutListenerRef?.get()?.onError(code, message)
    }
}
