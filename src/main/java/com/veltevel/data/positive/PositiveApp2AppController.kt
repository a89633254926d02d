/*
 * Holds the most recent UTI and routes status, result and not-found events to one of two listener
 * slots. Both the UTI and the slots live in this singleton for the life of the process.
 */
package com.veltevel.data.positive

import java.lang.ref.WeakReference

/**
 * Minimal event plane for the Positive App2App driver.
 *
 * Tracks the latest UTI and forwards broadcast events to weakly held listeners;
 * the checkout listener takes precedence over the dev listener.
 */
object PositiveApp2AppController {

    /**
     * Only rememberUti writes this value and nothing here clears it, so it keeps the last UTI
     * until replaced.
     */
    var lastUti: String? = null
        private set

    fun rememberUti(uti: String) {
        lastUti = uti
    }

    interface Listener {
        fun onStatusEvent(statusEvent: String)
        fun onTransactionResult(result: PositiveTransactionResult)
        fun onTransactionNotFound() {}
    }

    /**
     * Because listeners are held weakly, one that is garbage collected silently stops getting
     * events, so callers must keep their own strong reference. Passing null to a setter clears its
     * slot.
     */
    private var devListenerRef: WeakReference<Listener>? = null
    private var checkoutListenerRef: WeakReference<Listener>? = null

    fun setCheckoutListener(listener: Listener?) {
        checkoutListenerRef = listener?.let { WeakReference(it) }
    }

    fun setListener(listener: Listener?) {
        devListenerRef = listener?.let { WeakReference(it) }
    }

    fun dispatchStatusEvent(statusEvent: String) {
        val cb = checkoutListenerRef?.get()
        if (cb != null) cb.onStatusEvent(statusEvent)
        else devListenerRef?.get()?.onStatusEvent(statusEvent)
    }

    fun dispatchTransactionResult(result: PositiveTransactionResult) {
        val cb = checkoutListenerRef?.get()
        if (cb != null) cb.onTransactionResult(result)
        else devListenerRef?.get()?.onTransactionResult(result)
    }

    /**
     * Only the checkout listener receives this event; without one, the event is dropped.
     */
    fun dispatchTransactionNotFound() {
        checkoutListenerRef?.get()?.onTransactionNotFound()
    }

    /**
     * True only while the dev listener is still reachable, whatever the checkout slot holds.
     */
    fun hasDevListener(): Boolean = devListenerRef?.get() != null
}
