/*
 * Normalizes a raw price level name, turning a null result into empty.
 */
package com.veltevel.data.api

import com.veltevel.data.sync.ProductLocationResolver

private val RawDefaultPriceLevelNormalizer: (String) -> String = { raw: String ->
    ProductLocationResolver.normalizePriceLevelName(raw).orEmpty()
}
