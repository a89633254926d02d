/*
 * Feeds the network warning flag into the indicator's collector, suspending while it collects.
 */
package com.veltevel

import android.widget.ImageButton

internal suspend fun MainActivity.collectSyncNetworkWarning(indicator: ImageButton) {
    viewModel.syncNetworkWarningVisible.collect(
        SyncNetworkWarningCollector(indicator, this)
    )
}
