package com.veltevel.ui

import com.veltevel.data.entities.ProductGroup

/** Ignores the group lists; only signals that one of them changed. */
private class TabsRefreshTrigger : Function3<List<ProductGroup>, List<ProductGroup>, List<ProductGroup>, Unit> {
    /**
     * The lists are never read; returning Unit just marks that one of them changed.
     */
    override operator fun invoke(first: List<ProductGroup>, second: List<ProductGroup>, third: List<ProductGroup>) {
    }
}
