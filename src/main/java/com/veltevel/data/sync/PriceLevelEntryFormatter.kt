package com.veltevel.data.sync

/**
 * Renders the entry as key and value joined by a colon, e.g. "A1" to 3 gives "A1:3".
 */
private fun Map.Entry<String, Int>.formatPriceLevelEntry(): CharSequence = "${key}:$value"
