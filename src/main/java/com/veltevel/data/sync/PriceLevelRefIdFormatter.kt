package com.veltevel.data.sync

/**
 * Returns the id as it is, with no name or brackets added.
 */
private fun PriceLevelRef.formatId(): CharSequence = id
