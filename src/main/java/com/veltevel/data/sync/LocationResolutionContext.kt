/*
 * Bundles a multi-location flag, an optional location id and default price-level values into one
 * immutable value.
 */
package com.veltevel.data.sync

data class LocationResolutionContext(
    val multipleLocationsEnabled: Boolean,
    val locationId: String?,
    val defaultPriceLevel: String?,
    val defaultPriceLevelId: String? = null
) {
    companion object {
        /**
         * Preset with the flag off and all three optional fields null.
         */
        val NONE = LocationResolutionContext(
            multipleLocationsEnabled = false,
            locationId = null,
            defaultPriceLevel = null,
            defaultPriceLevelId = null
        )
    }
}
