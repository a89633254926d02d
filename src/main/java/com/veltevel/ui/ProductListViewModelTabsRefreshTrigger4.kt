package com.veltevel.ui

/**
 * Completes at once and leaves every argument unused.
 */
private class ProductListViewModelTabsRefreshTrigger4 : suspend (Unit, String, String, String, Int) -> Unit
{
    override suspend fun invoke(
        unit: Unit,
        displayName: String,
        message: String,
        fix: String,
        severity: Int,
    ) {


    }
}
