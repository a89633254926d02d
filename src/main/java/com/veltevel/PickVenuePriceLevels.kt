/*
 * Suspends while the view model gathers the venue's price levels for a picker.
 */
package com.veltevel

import com.veltevel.data.sync.PriceLevelRef

internal suspend fun MainActivity.pickVenuePriceLevels(): List<PriceLevelRef> =
    viewModel.collectVenuePriceLevelsForPicker()
