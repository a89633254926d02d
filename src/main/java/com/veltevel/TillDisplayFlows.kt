package com.veltevel

import kotlinx.coroutines.flow.combine

/** Combines the five basket display flows into one flow and collects it. */
internal suspend fun MainActivity.collectTillDisplayFlows() {
    // combine emits only once all five flows have emitted, then again on any change.
    combine(
        viewModel.basketDisplayItems,
        viewModel.openAmountDisplay,
        viewModel.productCount,
        viewModel.currentTable,
        viewModel.currentTableTotal,
        tillDisplayCombiner(),
    ).collect { state ->
        tillDisplayController.emit(state)
    }
}
