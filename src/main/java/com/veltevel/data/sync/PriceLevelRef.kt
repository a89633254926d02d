package com.veltevel.data.sync

/** A venue price level as sent in till config `price_levels`: its id and display name. */
data class PriceLevelRef(
    val id: String,
    val name: String
)
