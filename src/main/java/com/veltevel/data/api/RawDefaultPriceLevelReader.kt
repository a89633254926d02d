/*
 * Reads the default price level, preferring the snake_case key when nonblank, then trims.
 */
package com.veltevel.data.api

import org.json.JSONObject

private val RawDefaultPriceLevelReader: (JSONObject) -> String = { src: JSONObject ->
    (src.optString("default_price_level", "").ifBlank { src.optString("defaultPriceLevel", "") })
        .trim()
}
