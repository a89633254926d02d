/*
 * Exposes the Near Pay checkout entry points, all of which ignore their arguments: isEnabled
 * returns false, actions returns null, and the start, cancel and sync calls return Unit without
 * calling onReady. Only stop has any effect, an info log.
 */
package com.veltevel.data.nearpay

import android.app.Activity
import android.util.Log
import com.veltevel.data.prefs.TillConfigStore

/** Near Pay is not included in this build; these entry points do nothing. */
object NearpayCheckoutController {

    fun isEnabled(@Suppress("UNUSED_PARAMETER") store: TillConfigStore): Boolean = false

    /**
     * Null is the only result here, so callers must handle the case where no soft POS is
     * available.
     */
    fun actions(
        @Suppress("UNUSED_PARAMETER") activity: Activity,
        @Suppress("UNUSED_PARAMETER") store: TillConfigStore,
    ): NearpaySoftPosActions? = null

    /**
     * onReady is never called, so callers must not wait on it.
     */
    fun startIfConfigured(
        @Suppress("UNUSED_PARAMETER") activity: Activity,
        @Suppress("UNUSED_PARAMETER") store: TillConfigStore,
        @Suppress("UNUSED_PARAMETER") onReady: ((NearpayStatusSnapshot) -> Unit)? = null,
    ) = Unit

    fun stop() {
        Log.i(TAG, "Near Pay disabled in this build")
    }

    fun cancelActivePurchaseIfEnabled(@Suppress("UNUSED_PARAMETER") store: TillConfigStore) = Unit

    fun syncWithTillConfig(@Suppress("UNUSED_PARAMETER") store: TillConfigStore) = Unit

    private const val TAG = "NearpayCheckout"
}
