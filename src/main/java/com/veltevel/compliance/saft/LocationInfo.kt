package com.veltevel.compliance.saft

/**
 * The location (shop) a SAF-T export's cash register belongs to; name falls back to the till name or
 * "Location" on an unconfigured till.
 */
data class LocationInfo(
    val name: String
)
