package com.veltevel.ui

import android.app.Dialog

/**
 * Shows the dialog, then applies the venue payment-dialog styling (its views exist only once shown).
 */
fun Dialog.showWithPaymentTheme() {
    show()
    VenueBranding.applyPaymentDialog(this)
}
