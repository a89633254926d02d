/*
 * Completes split-pay server work by delegating directly to runSplitPayServerWork.
 */
package com.veltevel.ui

internal suspend fun ProductListViewModel.completeSplitPayServerWork(work: ProductListViewModel.SplitPayServerWork) {
    runSplitPayServerWork(work)
}
