package com.veltevel.compliance

import android.content.Context
import com.veltevel.data.prefs.TillConfigStore

/**
 * Treats a venue as Norwegian when its venue or location currency is NOK.
 */
object ComplianceGate {

    fun isNorwayVenue(context: Context): Boolean =
        isNorwayVenue(TillConfigStore(context))

    /**
     * Either currency alone is enough, and case is ignored, so "nok" matches too.
     */
    fun isNorwayVenue(store: TillConfigStore): Boolean =
        store.venueCurrency.equals("NOK", ignoreCase = true) ||
            store.locationCurrency.equals("NOK", ignoreCase = true)
}
