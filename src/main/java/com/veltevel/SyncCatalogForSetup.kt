/*
 * Waits half a second, then shows and returns a non-cancelable loading dialog; the caller must
 * dismiss it.
 */
package com.veltevel

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.delay

private suspend fun TillIdActivity.syncCatalogForSetup(): AlertDialog? {
    delay(500)
    val loadingDialog = AlertDialog.Builder(this)
        .setMessage(R.string.till_setup_loading_products)
        .setCancelable(false)
        .create()
    loadingDialog.show()
    return loadingDialog
}
