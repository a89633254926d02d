package com.veltevel.ui

import android.app.Activity
import android.widget.TextView

private fun emptyAction(): () -> Unit = {}

/**
 * Nothing runs when this is built. Each call re-runs HeldSalesDialog.showReload against the same captured
 * dialog views.
 */
private fun showReloadAction(
    progress: android.widget.ProgressBar,
    results: android.widget.LinearLayout,
    subtitle: TextView,
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    viewModel: ProductListViewModel,
    dialog: android.app.Dialog,
    activity: Activity,
    onRecalled: () -> Unit,
): () -> Unit = {
    HeldSalesDialog.showReload(
        progress, results, subtitle, lifecycleOwner, viewModel, dialog,
        activity, onRecalled,
    )
}

/**
 * Like showReloadAction, each invocation starts a fresh HeldSalesDialog.showReload with the captured views
 * and callback.
 */
private fun nestedReloadAction(
    progress: android.widget.ProgressBar,
    results: android.widget.LinearLayout,
    subtitle: TextView,
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    viewModel: ProductListViewModel,
    dialog: android.app.Dialog,
    activity: Activity,
    onRecalled: () -> Unit,
): () -> Unit = {
    HeldSalesDialog.showReload(
        progress, results, subtitle, lifecycleOwner, viewModel, dialog,
        activity, onRecalled,
    )
}
