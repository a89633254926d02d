package com.veltevel.ui

import com.veltevel.data.entities.ConfiguratorSelection

/**
 * Joins four fields with ':', e.g. "p1:Latte:3.5:Size".
 */
private object ConfiguratorSelectionKeyFormatter : Function1<ConfiguratorSelection, CharSequence> {
    override operator fun invoke(s: ConfiguratorSelection): CharSequence =
        "${s.productId}:${s.productName}:${s.price}:${s.stepName}"
}
