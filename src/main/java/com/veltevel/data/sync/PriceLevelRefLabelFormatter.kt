package com.veltevel.data.sync

/**
 * The name comes first, then the id in square brackets, e.g. "Retail[7]".
 */
private fun PriceLevelRef.formatLabel(): CharSequence = "${name}[${id}]"
