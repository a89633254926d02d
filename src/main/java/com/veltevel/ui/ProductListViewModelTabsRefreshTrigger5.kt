package com.veltevel.ui

/**
 * The Long argument is ignored; the result is always the current wall-clock time.
 */
private class ProductListViewModelTabsRefreshTrigger5 : suspend (Unit, Long) -> Long {
    override suspend fun invoke(
        unit: Unit,
        l: Long,
    ): Long {
        return System.currentTimeMillis()
    }
}
